/*
 * Contract between the funds-filling activity and its presenter. onCreate calls attachView,
 * setOrderState, setViewCallbacks, init, loadPaymentData and start in that order, and detachView
 * runs in onDestroy.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public interface FundsFillingPresenter extends BasePresenter<FundsFillingMvpView> {

    void reload();

    void init();

    void setOrderState(OrderState orderState);


    void setViewCallbacks(ViewCallbacks callbacks);

    void loadPaymentData();
    void submitPayment(String token);

    /**
     * The activity asks this for payment availability, the Google Pay request builder and the
     * payments client.
     */
    PaymentManager getPaymentState();
    void applyGpayCard(PaymentOptions.GpayCardInfo cardInfo);


    void  start();

    Analytics getNavigator();

    void onReturnedFromAddCard();
    void showEmptyPaymentData();


    /**
     * Chosen by the launchers: launchCreated uses CREATED_ORDER, the other two UNCREATED_ORDER.
     */
    enum OrderState {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    interface ViewCallbacks {

        void onPaymentReady();

        void onAddCardRequested();

        /**
         * Opens the Google Pay sheet for the amount typed; its answer comes back with request
         * code 42.
         */
        void onGooglePaySelected();

        void onFinish();
    }
}
