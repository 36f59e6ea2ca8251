package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

/**
 * The payment methods from the side menu: the same list as on the main screen (cash, cashless,
 * Google Pay, cards), where a method is chosen and a card added. The list hides its own title
 * here, under this screen's top bar.
 */
public class PaymentOptionsActivity extends BaseActivity implements PaymentOptionsMenuView.PaymentOptionsMenuListener {

    private PaymentOptionsMenuView paymentOptionsView;

    public static void start(Context context) {
        Intent intent = new Intent(context, PaymentOptionsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_payment_options_title));

        paymentOptionsView = new PaymentOptionsMenuView(this);
        paymentOptionsView.setListener(this);
        attachView(R.id.payment_options_container, paymentOptionsView);

        paymentOptionsView.loadPaymentOptions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A card was added: the list follows the server's cards until it shows it.
        if (requestCode == AddCardActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            paymentOptionsView.startAddingCard();
        }
    }

    /**
     * A payment option was chosen; PaymentManager's options keep it.
     */
    @Override
    public void onAddPaymentClick() {
    }

    @Override
    public void onAddCardClick() {
        AddCardActivity.start(this);
    }

    /**
     * The callbacks below move the main screen's order panel (pages, scroll, code input); this
     * screen has no such panel.
     */
    @Override
    public void onBackClick2() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onScrollChanged(boolean isUp, boolean isDown) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onPaymentSelected() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onExtra() {
    }

    @Override
    public void onPaymentOptionsReady() {
    }

    @Override
    public void onPaymentOptionsLoading() {
    }
}
