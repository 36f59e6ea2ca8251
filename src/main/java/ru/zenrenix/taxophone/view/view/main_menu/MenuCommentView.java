/*
 * Shows an editable order comment with a title built from the hint text. Before fillContainer,
 * callers pick a work mode. In UNCREATED_ORDER the field is seeded from the comment held by
 * OrderManager; in CREATED_ORDER it is seeded from the order passed to setUpdatedOrder. Filling
 * switches a hosting MainActivity window to SOFT_INPUT_ADJUST_NOTHING, and detaching switches it
 * to SOFT_INPUT_ADJUST_PAN. The keyboard Done action and handleBack report completion through
 * CommentListener, and the caller reads the trimmed text with getOrderComment.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class MenuCommentView extends BaseViewContainerLayout {

    private TextView titleView;
    private EditText commentEdit;

    /**
     * Order edited in CREATED_ORDER mode. Its comment seeds the field, and getUpdatedOrder returns
     * it as it was set, since typing does not write back into it.
     */
    private OrderModel updatedOrder;

    /**
     * Defaults to UNCREATED_ORDER, so without setWorkMode the field is seeded from OrderManager.
     */
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private CommentListener listener;

    public MenuCommentView(Context context) {
        super(context);
        initViews();
    }

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_comment_view, this, true);

        this.titleView = findViewById(R.id.view_title);
        this.commentEdit = findViewById(R.id.menu_comment);

        // Asks the keyboard for a Done key so that onEditorAction receives IME_ACTION_DONE.
        // setRawInputType changes the keyboard type without changing any other state of the field.
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Visibility and hint are set once, at construction. fillContainer does not recheck the
        // settings.
        updateCommentVisibility();
        setEditorActionListener();
    }

    /**
     * Вызывается когда пользователь кликнул enter
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes only the Done action and returns true even with no listener, which skips the
        // default handling. Every other action returns false and falls through.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onDone();
            }
            return true;
        }
        return false;
    }

    private void updateCommentText() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            commentEdit.setText(OrderManager.getInstance().getOrderComment());
            // Puts the cursor after the last character of the comment.
            commentEdit.setSelection(OrderManager.getInstance().getOrderComment().length());
        } else if (workMode == WorkMode.CREATED_ORDER) {
            // A missing order or a null comment clears the field, so no text from earlier stays
            // shown.
            if (updatedOrder != null) {
                String updatedComment = updatedOrder.getComment();
                if (updatedComment != null) {
                    commentEdit.setText(updatedComment);
                    commentEdit.setSelection(updatedComment.length());
                    return;
                }
            }
            commentEdit.setText(null);
        }
    }

    private void updateCommentVisibility() {
        boolean isWithComment = OrderManager.getInstance().isCommentEnabled() || AppSettings.getInstance().isEnabledForOrder();
        // INVISIBLE keeps the field's space in the layout, unlike GONE.
        int visibility = isWithComment ? View.VISIBLE : View.INVISIBLE;
        commentEdit.setVisibility(visibility);

        commentEdit.setHint(R.string.finish_order_comment_hint);
    }

    private void setAdjustNothing() {
        Context context = getContext();
        // Only a MainActivity host has its soft input mode changed. Any other context is left
        // untouched.
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void setAdjustPan() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void setEditorActionListener() {
        commentEdit.setOnEditorActionListener(this::onEditorAction);
    }

    public void clearComment() {
        commentEdit.setText(null);
    }

    public String getOrderComment() {
        // Leading and trailing whitespace is removed, so "  late  " is returned as "late".
        return commentEdit.getText().toString().trim();
    }

    public OrderModel getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    public void fillContainer() {
        updateCommentText();

        // ADJUST_NOTHING keeps the window from resizing or panning while the keyboard is open.
        // onDetachedFromWindow switches it to ADJUST_PAN.
        setAdjustNothing();

        // The keyboard and focus are requested only when isShown holds, meaning this view and all
        // of its ancestors are visible.
        if (isShown()) {
            showKeyboard();
            commentEdit.requestFocus();
        }

        updateHint();
    }

    public boolean handleBack() {
        // Back is consumed only when a listener is set and isViewAttached holds, and then it acts
        // like Done. Otherwise it returns false so that the caller handles back.
        if (listener != null && isViewAttached()) {
            listener.onDone();
            return true;
        }

        return false;
    }

    /**
     * Устанавливает заголовок из текста подсказки к комментарию, убирая из него символ "…"
     */
    public void updateHint() {
        String text = getResources().getString(R.string.finish_order_comment_hint);

        if (text.contains("…")) {
            // replaceAll takes a regex, but "…" has no special meaning in one, so it is matched
            // literally.
            text = text.replaceAll("…", "");
        }
        titleView.setText(text);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The soft input mode is set to ADJUST_PAN before super runs, while the view still has its
        // context.
        setAdjustPan();
        super.onDetachedFromWindow();
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
    }

    public interface CommentListener {
        /**
         * Когда пользователь завершил ввод комментария
         */
        void onDone();
    }
}
