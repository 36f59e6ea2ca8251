/*
 * The setters only store the title, message, button text and button action in fields.
 * onViewCreated later copies them onto the inflated layout, so every setter must be called before
 * the view is created to take effect. Calling a setter afterwards changes nothing on screen.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * A notice with a title, a message and one button. The button closes the dialog and then runs its
 * listener, if one is set. The single and positive button setters set the same button.
 */
public class MessageDialog extends BaseDialogFragment {

    /**
     * A null title or message shows as empty text, since TextView.setText treats null as an empty
     * string.
     */
    private String title;
    private String message;
    private String buttonText;
    /**
     * May stay null. It is passed to the base class as is.
     */
    private Runnable buttonListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setOnButtonClickListener(Runnable buttonListener) {
        this.buttonListener = buttonListener;
    }

    /**
     * These aliases let callers written for single-button or positive-button dialogs configure
     * this one. Both pairs write to buttonText and buttonListener, so whichever setter is called
     * last wins.
     */
    public void setSingleButtonText(String buttonText) {
        setButtonText(buttonText);
    }

    public void setSingleButtonListener(Runnable buttonListener) {
        setOnButtonClickListener(buttonListener);
    }

    public void setPositiveButtonText(String buttonText) {
        setButtonText(buttonText);
    }

    public void setPositiveButtonListener(Runnable buttonListener) {
        setOnButtonClickListener(buttonListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.dialog_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.dialog_message);
        messageView.setText(message);
        // Without a button text the layout's default text (OK) stays.
        if (buttonText != null) {
            Button button = view.findViewById(R.id.dialog_positive_button);
            button.setText(buttonText);
        }
        // The listener is read once, here, and handed over even when it is null. A listener set
        // after the view exists is therefore never used.
        setButtonAction(view, R.id.dialog_positive_button, buttonListener);
    }
}
