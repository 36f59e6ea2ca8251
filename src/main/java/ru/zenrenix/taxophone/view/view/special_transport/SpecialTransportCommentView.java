/*
 * Edits the order comment: every text change is written to OrderManager, then
 * AppSettings.notifyRequestChanged is called. fillContainer copies the stored comment back into
 * the field only when the two differ.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * The comment of a special transport request, typed straight into the order's comment.
 */
public class SpecialTransportCommentView extends BaseViewContainerLayout {

    private EditText commentInput;

    public SpecialTransportCommentView(Context context) {
        super(context);
        initView();
    }

    public SpecialTransportCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_comment, this, true);

        TextView titleView = findViewById(R.id.view_title);
        titleView.setText(R.string.special_transport_comment_title);

        commentInput = findViewById(R.id.comment_input);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs for programmatic setText calls, including the ones in fillContainer
                // and clearInput, so those write back to the order as well.
                OrderManager.getInstance().setComment(s.toString());
                AppSettings.getInstance().notifyRequestChanged();
            }
        });
    }

    /**
     * Empties the field, and so the order's comment.
     */
    public void clearInput() {
        // Null becomes empty text, and the watcher then stores an empty comment and notifies.
        commentInput.setText(null);
    }

    @Override
    protected void fillContainer() {
        String comment = OrderManager.getInstance().getOrderComment();
        // Skipping equal text avoids setText while the user is typing, which would move the caret
        // and fire the watcher again. The stored comment must not be null here.
        if (!comment.equals(commentInput.getText().toString())) {
            commentInput.setText(comment);
            // Puts the caret after the restored text.
            commentInput.setSelection(comment.length());
        }
    }
}
