/*
 * Hosts the funds-filling screen. Static launchers record an order state, a back callback and a
 * return-to-main flag, then start the activity. onCreate reads them, binds views with ButterKnife,
 * gets the presenter and view by injection, and starts the presenter in a fixed order. The
 * presenter calls back through ViewCallbacks, and the Google Pay and add-card screens answer
 * through onActivityResult by request code. Leaving by back or finish runs the back callback and
 * may open MainActivity.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.di.component.ActivityComponent;
import ru.zenrenix.taxophone.di.module.ActivityModule;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.managers.payment.googlepay.request.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class FundsFillingActivity extends FundsFillingBaseActivity implements ActivityCallback, FundsFillingPresenter.ViewCallbacks {

    /**
     * Single shared Launcher; its private constructor means outside code goes through this
     * instance or the static wrappers.
     */
    public static final Launcher launcher = new Launcher();
    /**
     * Static so the value set by a launcher reaches the next activity's onCreate, which hands it
     * to the presenter; nothing here resets it after use.
     */
    private static FundsFillingPresenter.OrderState pendingOrderState;
    /**
     * Notified from both onFinish and onBackPressed when not null; it stays set until a launcher
     * replaces it.
     */
    private static OrdersHistoryActivity.Callback backCallback;
    /**
     * Only launchWithReturn sets this to true. The other launchers set it back to false.
     */
    private static boolean returnToMain = false;

    @BindView(R.id.content_container)
    public ViewGroup container;
    @BindView(R.id.standard_top_bar)
    public TopBarView topBarView;
    @BindView(R.id.funds_filling_transfer_progress)
    public ProgressBar progress;
    @BindView(R.id.funds_filling_transfer_progress_msg)
    public TextView waitMsg;
    @BindView(R.id.funds_filling_shadow)
    public View shadow;

    /**
     * Null until injection sets them, so onCreate must call injectDependencies before any getView
     * or getPresenter call.
     */
    public FundsFillingPresenter presenter;
    public FundsFillingMvpView view;

    @Override
    public void onPaymentReady() {
        // When payment is unavailable, the event is dropped and nothing retries.
        if (getPresenter().getPaymentState().isAvailable()) {
            retry();
        }
    }

    @Override
    public void onAddCardRequested() {
        AddCardActivity.start(this);
    }

    @Override
    public void onGooglePaySelected() {
        // The typed text is parsed with a comma read as the decimal point, so "150,50" becomes
        // 150.5; empty or non-numeric text throws, and the method returns without opening
        // anything.
        double amount;
        try {
            amount = Double.parseDouble(getView().getCurrentValueEditText().getText().toString().replace(",", "."));
        } catch (NumberFormatException e) {
            return;
        }
        GooglePayRequestBuilder requestBuilder = getPresenter().getPaymentState().getGooglePayRequestBuilder();
        PaymentsClient paymentsClient = getPresenter().getPaymentState().getPaymentsClient();
        // Nothing opens while the payment settings lack the merchant or the currency.
        JsonElement json = requestBuilder.buildPaymentRequest(amount);
        if (json == null || paymentsClient == null) {
            return;
        }
        // Request code 42 routes the Google Pay answer to handlePaymentResult in onActivityResult.
        AutoResolveHelper.resolveTask(
                paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(json.toString())),
                this,
                42);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, as is any request code other than 421 and 42.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 421: {
                    getPresenter().onReturnedFromAddCard();
                    break;
                }
                case 42: {
                    handlePaymentResult(data);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds_filling);
        // Binding comes first: it fills the view fields that the getters below return, which would
        // be null before it.
        ButterKnife.bind(this);
        injectDependencies();
        getView().bindTopBar(getTopBarView(), this);
        getView().initWaitViews(getShadow(), getProgress(), getWaitMsg());
        // The cast needs the injected MVP view to be an Android View; it is added to the bound
        // container.
        addViewToContainer(getContainer().getId(), (View) getView());
        // The presenter gets its view, the launcher's order state and these callbacks before init,
        // loadPaymentData and start run, so those steps can use them.
        getPresenter().attachView(getView());
        getPresenter().setOrderState(pendingOrderState);
        getPresenter().setViewCallbacks(this);
        getPresenter().init();
        getPresenter().loadPaymentData();
        getPresenter().start();
    }

    @Override
    protected void onDestroy() {
        // Undoes attachView from onCreate before the activity is destroyed.
        getPresenter().detachView();
        super.onDestroy();
    }

    @Override
    public void onFinish() {
        // Same steps as onBackPressed, except that it ends with finish rather than super.
        if (backCallback != null) {
            backCallback.onDone();
        }
        if (returnToMain) {
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, the first included, so openScreen is called every time the screen
        // comes to the front.
        startPaymentFlow();
    }

    @Override
    protected void onRetry() {
        getPresenter().reload();
    }

    @Override
    public void onBackPressed() {
        if (backCallback != null) {
            backCallback.onDone();
        }
        if (returnToMain) {
            MainActivity.start(this);
        }
        // The parent's onBackPressed calls finish, so this closes the screen.
        super.onBackPressed();
    }

    public final ViewGroup getContainer() {
        return container;
    }

    public final FundsFillingPresenter getPresenter() {
        FundsFillingPresenter fundsFillingPresenter = this.presenter;
        return fundsFillingPresenter;
    }

    public final ProgressBar getProgress() {
        return progress;
    }

    public final View getShadow() {
        return shadow;
    }

    public final TopBarView getTopBarView() {
        return topBarView;
    }

    public final FundsFillingMvpView getView() {
        FundsFillingMvpView fundsFillingView = this.view;
        return fundsFillingView;
    }

    public final TextView getWaitMsg() {
        return waitMsg;
    }

    public void injectDependencies() {
        ActivityComponent.Builder builder = ActivityComponent.builder();
        builder.module(new ActivityModule(this));
        builder.build().inject(this);
    }

    @Override
    public void call() {
        // The top bar receives this activity as its callback, so its call leads to the same back
        // steps, callback and optional MainActivity start.
        onBackPressed();
    }

    private void startPaymentFlow() {
        // Passes this screen's Screens key, class and an empty Bundle to openScreen.
        getPresenter().getNavigator().openScreen(this, Screens.FUNDS_FILLING, FundsFillingActivity.class, new Bundle());
    }

    private void handlePaymentResult(final Intent intent) {
        // A null intent does nothing; a payment needs both PaymentData and a non-empty token,
        // otherwise the presenter's showEmptyPaymentData is called.
        if (intent != null) {
            PaymentData from = PaymentData.getFromIntent(intent);
            final String token = getPaymentToken(from);
            if (from != null && token != null && token.length() > 0) {
                // The Google Pay card info is applied before the token is submitted.
                getPresenter().applyGpayCard(getGpayCardInfo(from));
                getPresenter().submitPayment(token);
            } else {
                getPresenter().showEmptyPaymentData();
            }
        }
    }

    public final void setShadow(View view) {
        this.shadow = view;
    }

    /**
     * These static setters change state that the next created activity reads; calling them outside
     * Launcher affects that activity too.
     */
    public static final void setPendingOrderState(FundsFillingPresenter.OrderState orderState) {
        pendingOrderState = orderState;
    }

    public static final void setReturnToMain(boolean value) {
        returnToMain = value;
    }

    public static final void setBackCallback(OrdersHistoryActivity.Callback callback) {
        backCallback = callback;
    }

    public static final void launchUncreated(Context context, OrdersHistoryActivity.Callback callback) {
        launcher.launchUncreated(context, callback);
    }

    public static final void launchCreated(Context context, OrdersHistoryActivity.Callback callback) {
        launcher.launchCreated(context, callback);
    }

    public static final void launchWithReturn(Context context, OrdersHistoryActivity.Callback callback) {
        launcher.launchWithReturn(context, callback);
    }

    /**
     * Each launcher sets all three static values before starting the activity, because the new
     * instance reads them in onCreate.
     */
    public static final class Launcher {
        private Launcher() {
        }

        public final void launchUncreated(final Context context, final OrdersHistoryActivity.Callback backCallback) {
            setReturnToMain(false);
            setBackCallback(backCallback);
            setPendingOrderState(FundsFillingPresenter.OrderState.UNCREATED_ORDER);
            // The Intent carries no extras; the screen learns its mode only from the static
            // fields.
            final Intent intent = new Intent(context, FundsFillingActivity.class);
            if (context != null) {
                context.startActivity(intent);
            }
        }

        public final void launchCreated(final Context context, final OrdersHistoryActivity.Callback backCallback) {
            setReturnToMain(false);
            setBackCallback(backCallback);
            // CREATED_ORDER is the only difference from launchUncreated.
            setPendingOrderState(FundsFillingPresenter.OrderState.CREATED_ORDER);
            final Intent intent = new Intent(context, FundsFillingActivity.class);
            if (context != null) {
                context.startActivity(intent);
            }
        }

        // Like launchUncreated, but MainActivity is opened when the screen is left
        public final void launchWithReturn(final Context context, final OrdersHistoryActivity.Callback backCallback) {
            setReturnToMain(true);
            setBackCallback(backCallback);
            setPendingOrderState(FundsFillingPresenter.OrderState.UNCREATED_ORDER);
            final Intent intent = new Intent(context, FundsFillingActivity.class);
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }
}
