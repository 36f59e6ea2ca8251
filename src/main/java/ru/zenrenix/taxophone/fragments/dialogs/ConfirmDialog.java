/*
 * Generic one-button notice. The host sets three string resources and a Runnable before showing
 * it. onViewCreated applies title, message and button text through setText(int), then hands the
 * Runnable to setButtonAction for the positive button.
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
 * A notice with one button; the texts are string resources. The button closes the dialog and runs
 * the button listener.
 */
public class ConfirmDialog extends BaseDialogFragment {

    /**
     * These three fields are string resource ids, not text. Each is passed to setText(int), so all
     * three must be set to real resources before the view is created.
     */
    private int title;
    private int message;
    private int buttonText;
    private Runnable onButtonClickListener;

    public void setTitle(int title) {
        this.title = title;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public void setButtonText(int buttonText) {
        this.buttonText = buttonText;
    }

    public void setOnButtonClickListener(Runnable onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_confirm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.dialog_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.dialog_message);
        messageView.setText(message);
        Button button = view.findViewById(R.id.dialog_positive_button);
        button.setText(buttonText);
        // onButtonClickListener is passed as read at view creation. Calling
        // setOnButtonClickListener after the view exists does not reach the button.
        setButtonAction(view, R.id.dialog_positive_button, onButtonClickListener);
    }
}
