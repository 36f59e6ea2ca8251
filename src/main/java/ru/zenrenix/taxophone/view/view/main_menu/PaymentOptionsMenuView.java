/*
 * A card that holds a client-type selector and a payment options list. The child views' callbacks
 * are sent on to a single PaymentOptionsMenuListener, and each call checks the listener for null.
 * Payment options are fetched from AccountHolder on an io thread and handled on the main thread.
 * Only one fetch subscription is kept, so a new load first drops the last one.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreen;

public class PaymentOptionsMenuView extends BaseCardView implements PaymentOptionsListView.Listener, ReferralEditTextView.ReferralListener, ClientTypeHorizontalListView.ClientTypeListener {

    private ClientTypeHorizontalListView clientTypeList;
    private PaymentOptionsListView paymentOptionsList;
    private TextView titleView;

    private PaymentOptionsMenuListener listener;

    private Disposable paymentsSubscription;

    public PaymentOptionsMenuView(Context context) {
        super(context);

        initView();
    }

    /**
     * Disposes only a live subscription. A subscription that is already disposed keeps its
     * reference, which is harmless.
     */
    private void cancelSubscription() {
        if (paymentsSubscription != null && !paymentsSubscription.isDisposed()) {
            paymentsSubscription.dispose();
            paymentsSubscription = null;
        }
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);

        findViews();
        setupClientTypeList();
        setupPaymentOptionsList();
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        clientTypeList = findViewById(R.id.client_type_button);
        paymentOptionsList = findViewById(R.id.payment_options_list);
        paymentOptionsList.setViewState(OrderScreen.MAIN_SCREEN);
    }

    /**
     * Matches the Rx Consumer signature, which may throw Exception. The listener is told before
     * the list refreshes its amounts.
     */
    private void onPaymentOptionsLoaded(List paymentOptionsList) throws Exception {
        if (listener != null) listener.onPaymentOptionsReady();

        this.paymentOptionsList.refreshAmounts();
    }

    /**
     * Runs the same two steps as success after logging, so the listener is never left in the
     * loading state that onPaymentOptionsLoading began.
     */
    private void onPaymentOptionsFailed(Throwable error) throws Exception {
        AppLogger.getInstance().logCaughtError(error);

        if (listener != null) listener.onPaymentOptionsReady();

        this.paymentOptionsList.refreshAmounts();
    }

    /**
     * Clears the selection and sets the amount to 0.0 on the options held by PaymentManager, so a
     * new client does not inherit the last choice. Does nothing when there are no options.
     */
    private void resetPaymentOptions() {
        PaymentOptions cardPayment = PaymentManager.getInstance().getOptions();

        if (cardPayment != null) {
            cardPayment.setSelected(false);
            cardPayment.setAmount(0.0);
        }
    }

    private void setupClientTypeList() {
        clientTypeList.setSelectable(true);
        clientTypeList.setListener(this);
    }

    private void setupPaymentOptionsList() {
        paymentOptionsList.setViewState(OrderScreen.MAIN_SCREEN);
        paymentOptionsList.setListener(this);
    }

    private void updateTitle() {
        titleView.setText(R.string.nav_item_payments_methods);

        // The title is hidden when the host context is PaymentOptionsActivity.
        int visibility = getContext() instanceof PaymentOptionsActivity ? GONE : VISIBLE;

        titleView.setVisibility(visibility);
    }

    private void setClientTypeButtonVisibility(boolean visible) {
        int visibleValue = visible ? VISIBLE : GONE;
        clientTypeList.setVisibility(visibleValue);
    }

    @Override
    public void openPromoCodes() {
        // Promo codes open the code input, which the listener hears as onBackClick2.
        if (listener != null) listener.onBackClick2();
    }

    @Override
    public void openAddCard() {
        if (listener != null) listener.onAddCardClick();
    }

    @Override
    public void openAddFunds() {
        // Once the funds are filled in, the options are loaded again.
        FundsFillingActivity.launchUncreated(getContext(), this::loadPaymentOptions);
    }

    /**
     * Sent for the finish-order screen only.
     */
    @Override
    public void onOrderPaymentChanged() {
    }

    /**
     * The list's touch-end callback reaches the listener as onRefresh.
     */
    @Override
    public void onTouchEnd() {
        if (listener != null) listener.onRefresh();
    }

    /**
     * Reaches the listener as onAddPaymentClick.
     */
    @Override
    public void onPaymentOptionChanged() {
        if (listener != null) listener.onAddPaymentClick();
    }

    @Override
    public void onScrollStateChanged(boolean isUp, boolean isDown) {
        if (listener != null) listener.onScrollChanged(isUp, isDown);
    }

    @Override
    public void onHide() {
        if (listener != null) listener.onHide();
    }

    /**
     * Client-type buttons show only when the account allows client type selection.
     */
    @Override
    public void fillContainer() {
        updateTitle();

        paymentOptionsList.fillContainer();

        setClientTypeButtonVisibility(AccountHolder.getInstance().isClientTypeSelectionEnabled());
    }

    /**
     * Drops the client-type list's subscription. The fetch subscription is handled separately, on
     * detach.
     */
    @Override
    public void releaseContainer() {
        if (clientTypeList != null) {
            clientTypeList.unsubscribe();
        }
    }

    @Override
    public void onShow() {
        if (listener != null) listener.onShow();
    }

    /**
     * A card was bound: the list shows its loading row until the server's cards change.
     */
    public void startAddingCard() {
        paymentOptionsList.startAddingCard();
    }

    public void refreshPaymentOptions() {
        paymentOptionsList.fillContainer();
    }

    /**
     * Runs in order: the options are reset, the card is refilled under the new client type, and
     * then the listener gets onUpdate.
     */
    @Override
    public void onClientChanged() {
        resetPaymentOptions();
        fillContainer();

        if (listener != null) listener.onUpdate();
    }

    @Override
    public void onReferralCodeChanged() {

    }

    public boolean hasPaymentOptions() {
        return paymentOptionsList.hasPaymentOptions();
    }

    public void loadPaymentOptions() {
        // The listener hears of the load before the list shows its spinner. On error the
        // failure is logged, and onPaymentOptionsReady and refreshAmounts still run.
        if (listener != null) listener.onPaymentOptionsLoading();

        paymentOptionsList.showLoadingAmounts();

        cancelSubscription();

        // Subscribing on io keeps the fetch off the main thread. Observing on the main thread lets
        // the handlers touch views.
        paymentsSubscription = AccountHolder.getInstance().getPaymentOptions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsLoaded, this::onPaymentOptionsFailed);
    }

    @Override
    protected void onDetachedFromWindow() {
        // cancelSubscription runs before super.onDetachedFromWindow(), and is also called before
        // each new load.
        cancelSubscription();

        super.onDetachedFromWindow();
    }

    /**
     * The list's touch-start callback reaches the listener as onPaymentSelected.
     */
    @Override
    public void onTouchStart() {
        if (listener != null) listener.onPaymentSelected();
    }

    @Override
    public void setActive(boolean active) {
        paymentOptionsList.setActive(active);
    }

    @Override
    public void openBonuses() {
        if (listener != null) listener.onExtra();
    }

    public void setListener(PaymentOptionsMenuListener listener){
        this.listener = listener;
    }

    /**
     * The host's callbacks. The methods each map to a child callback named in the forwarding
     * methods above, not always under the same name.
     */
    public interface PaymentOptionsMenuListener {
        void onBackClick2();
        void onAddPaymentClick();
        void onAddCardClick();

        void onRefresh();

        void onScrollChanged(boolean isUp, boolean isDown);

        void onHide();

        void onPaymentSelected();

        void onShow();

        void onUpdate();

        void onExtra();
        void onPaymentOptionsReady();
        void onPaymentOptionsLoading();
    }
}
