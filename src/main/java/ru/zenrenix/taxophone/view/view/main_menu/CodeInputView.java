package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * Promo code input of the main menu, opened from the payment options (step CODE_INPUT). Done on
 * the keyboard hides it; back returns to the payment options through the listener.
 */
public class CodeInputView extends BaseViewContainerLayout {

    private EditText codeInput;

    private CodeInputListener listener;

    public CodeInputView(Context context) {
        super(context);
        initView();
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_code_input_view, this, true);

        codeInput = findViewById(R.id.code_input);
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(codeInput);
                return true;
            }
            return false;
        });
    }

    /**
     * The keyboard opens only while the view is on screen.
     */
    @Override
    protected void fillContainer() {
        if (isShown()) {
            codeInput.requestFocus();
            showKeyboard();
        }
    }

    /**
     * Back is taken only while the view is attached and has a listener.
     */
    public boolean handleBack() {
        if (listener != null && isViewAttached()) {
            hideKeyboard(codeInput);
            listener.onDismiss();
            return true;
        }
        return false;
    }

    public void resetCode() {
        codeInput.setText(null);
    }

    public void setListener(CodeInputListener listener) {
        this.listener = listener;
    }

    public interface CodeInputListener {
        /**
         * The code input is left; the payment options come back.
         */
        void onDismiss();
    }
}
