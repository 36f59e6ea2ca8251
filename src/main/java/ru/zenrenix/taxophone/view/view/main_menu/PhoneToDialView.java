package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * Input of the phone the driver is to call, when the order is for another person. For a new
 * order the number comes from the draft; for a created order (CREATED_ORDER) from its working
 * copy. The view only edits the number; the listener decides where it goes.
 */
public class PhoneToDialView extends BaseViewContainerLayout {

    private EditText phoneInput;

    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    private OrderModel updatedOrder;
    private PhoneListener listener;

    public PhoneToDialView(Context context) {
        super(context);
        initView();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_phone_to_dial_view, this, true);

        phoneInput = findViewById(R.id.phone_input);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (listener != null) {
                    listener.onPhoneConfirmed();
                }
                return true;
            }
            return false;
        });

        findViewById(R.id.use_own_phone).setOnClickListener(this::onUseOwnPhoneClick);
    }

    private void onUseOwnPhoneClick(View view) {
        if (listener != null) {
            listener.onUseOwnPhoneClick();
        }
    }

    /**
     * The number stored for the order: in the draft, or in the working copy of a created order.
     */
    private String getOrderPhone() {
        if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            return updatedOrder != null ? updatedOrder.getPhoneToDial() : null;
        }
        return OrderManager.getInstance().getPhone();
    }

    /**
     * The keyboard opens only while the view is on screen.
     */
    @Override
    protected void fillContainer() {
        update();

        if (isShown()) {
            phoneInput.requestFocus();
            showKeyboard();
        }
    }

    /**
     * Shows the number stored for the order, with the cursor at its end.
     */
    public void update() {
        phoneInput.setText(getOrderPhone());
        phoneInput.setSelection(phoneInput.getText().length());
    }

    /**
     * Same as update.
     */
    public void refresh() {
        update();
    }

    /**
     * The entered number without surrounding spaces; empty when nothing is entered.
     */
    public String getPhoneNumber() {
        return phoneInput.getText().toString().trim();
    }

    public void resetPhone() {
        phoneInput.setText(null);
    }

    public OrderModel getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setListener(PhoneListener listener) {
        this.listener = listener;
    }

    public interface PhoneListener {
        /**
         * The user finished entering the number.
         */
        void onPhoneConfirmed();

        /**
         * The user chose to be called on his own number.
         */
        void onUseOwnPhoneClick();
    }
}
