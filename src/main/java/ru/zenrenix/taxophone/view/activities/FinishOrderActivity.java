/*
 * Runs the payment and wrap-up screen for the current order, using the shared OrderManager and
 * PaymentManager singletons. An order stream subscribed in onCreate feeds each emission through
 * onOrderReceived and handleOrderPaymentStatus, and while isPaymentRequired holds it goes on to
 * observeOrderPayment and handlePaymentResult. The first emission decides whether the payment
 * options view or the completion view fills the content container; a start through startReady
 * makes that decision in onCreate instead. Pay buttons start cash-like completion, card or Google
 * Pay chains, and card auth steps. The completion view then takes tips by card or Google Pay
 * before onOrderCompleted closes the order and opens MainActivity. Boolean flags, transactionId
 * and one CompositeDisposable are shared across these paths, so every async result lands on the
 * main thread before it touches them.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.AddCardPromptDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TipsErrorDialog;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.managers.analytics.events.referral.AuthState;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.managers.payment.googlepay.request.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.managers.session.SessionManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderStateItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Acts as the listener for both content views and for the card auth and rate-app dialogs, so their
 * callbacks arrive here directly. The options view and the completion view are each placed in
 * R.id.finish_order_content_container through showContent when their turn comes.
 */
public class FinishOrderActivity extends BaseActivity implements FinishOrderPaymentOptionsView.Listener, FinishOrderCompletionView.FinishOrderListener, CardAuthDialog.Listener, RateAppDialog.Listener {

    /**
     * Starts hidden in initTopBar; only onBonusShown makes it visible, and closing the bonus
     * distribution hides it again.
     */
    private TopBarView topBarView;
    /**
     * Created once by ensurePaymentOptionsView in onCreate, so later code can mostly rely on it; a
     * few callers still null-check it.
     */
    private FinishOrderPaymentOptionsView paymentOptionsView;
    /**
     * Stays null until showCompletionView builds it, and each call builds a new one; the tips and
     * card handlers null-check it because they can run before it exists.
     */
    private FinishOrderCompletionView completionView;

    /**
     * Not cancelable, so only the result and error handlers close it; several paths check
     * isShowing first so the same dialog is not shown twice.
     */
    private ProgressDialog progressDialog;

    /**
     * Set by the first order emission in onOrderReceived so the one-time setup runs once;
     * resumeReadyFlow also reads it.
     */
    private boolean initialized;
    /**
     * When true, the next showPaymentOptions logs the options-opened events and starts the 500 ms
     * timer. It is set by updatePayButtonState, by a failed payment in handleOrderPaymentStatus
     * and by that timer.
     */
    private boolean pendingPaymentOptions;
    /**
     * Makes the cancel-order dialog appear at most once for each activity instance, however many
     * canceled emissions arrive.
     */
    private boolean cancelDialogShown;
    /**
     * Set once a card or Google Pay chain starts and cleared in every onResume; with card payment
     * it is what lets isPaymentRequired pass order emissions on to observeOrderPayment.
     */
    private boolean payPending;
    /**
     * Copied from the "readyToProcessState" extra; true moves the payment-state setup from the
     * first order emission into onCreate.
     */
    private boolean readyToProcess;

    /**
     * While true, showPaymentFailure and the failure branch of handleOrderPaymentStatus leave the
     * progress dialog open and hold back the error toast.
     */
    private boolean paymentInProgress;
    /**
     * Limits the payment error toast to one for each attempt; payByCard and payByGooglePay set it
     * back to false.
     */
    private boolean errorShown;
    /**
     * Lets handlePaymentResult run only one auth step for each card payment; onPayRequested resets
     * it only on the card branch.
     */
    private boolean authDialogShown;
    /**
     * Becomes true once the hold confirmation has been shown; after that showHoldConfirm does
     * nothing and showPaymentFailure may show its dialog.
     */
    private boolean paymentFailedShown;
    private boolean rateAppShown;
    /**
     * Set when sharing opens; on the next onResume it brings up the rate-app dialog, and it stops
     * the delayed post-order step from opening sharing again.
     */
    private boolean returnedFromShare;
    /**
     * True while a card or Google Pay payment is unfinished, so onNetworkRestored goes back to
     * watching the payment state; completion, failure and errors clear it.
     */
    private boolean needsStatusCheck;
    /**
     * Starts true so the failure dialog is held back; only the OK button of the hold confirmation
     * sets it to false, and dismissing the failure dialog sets it back to true.
     */
    private boolean failureDialogDismissed = true;

    /**
     * Card transaction under work: set by handleAuthStep or taken from a saved transaction in
     * payByCard, read by submitCardAuth and pollCashlessStatus, and cleared when the payment
     * completes.
     */
    private String transactionId;

    /**
     * The pair for the 500 ms timer started by scheduleHide; cancelHideTimer removes the callback
     * in onDestroy so it cannot run after the activity is gone.
     */
    private Runnable hideRunnable;
    private Handler hideHandler;

    /**
     * Every subscription is added here; disposeAll uses clear, which disposes them all yet keeps
     * the container usable for later subscriptions.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The named handles below are also held in disposables; they exist so one chain can be stopped
     * alone, and the cancel helpers null them once disposed.
     */
    private Disposable orderSubscription;
    private Disposable deskPaymentDisposable;
    private Disposable cardPaymentDisposable;
    private Disposable tipsPaymentDisposable;
    private Disposable cardBindDisposable;
    private Disposable payDisposable;

    /**
     * Lets calcAmounts take a method reference such as onDistributionDone as its success action.
     */
    private interface SuccessCallback {
        void onSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these calls matters: pendingPaymentOptions must be set before anything
        // shows the options view, and that view must exist before the order stream can call
        // showPaymentOptions.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);

        updatePayButtonState();
        readExtras();
        initTopBar();
        initProgressDialog();
        ensurePaymentOptionsView();

        // Emissions arrive through observeOn(mainThread), so onOrderReceived runs only after
        // onCreate returns, never inside the calls below.
        subscribeOrderUpdates();

        // A ready start runs the payment-state setup now instead of on the first order emission,
        // which then skips it because readyToProcess is true.
        if (readyToProcess) {
            resumeReadyFlow();
        }

        if (PushProvider.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // paymentOptionsView already exists here, so the cards-loading state shows before the
        // request starts.
        loadPaymentCards();
    }

    @Override
    protected void onDestroy() {
        // Clearing disposables also stops the order stream and any polling, so no result callback
        // touches views after the activity is destroyed.
        disposeAll();
        cancelHideTimer();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every return to the screen, for example from the auth or sharing screens; from
        // here the card branch of isPaymentRequired stays closed until a new payment starts.
        payPending = false;
        registerNetworkCallback();
        checkNetworkState();

        // Coming back from sharing is when the rate-app prompt gets its chance; rateAppShown and
        // the config flag keep it to one showing.
        if (returnedFromShare && !rateAppShown && AppConfig.getInstance().isRateAppEnabled()) {
            showRateAppDialog();
        }

        logScreenOpen();
    }

    @Override
    protected void onPause() {
        unregisterNetworkCallback();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for 525 checks the state of the stored transactionId instead of
        // starting a new payment.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            pollCashlessStatus();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            if (completionView != null && completionView.isAwardMode()) {
                loadCards();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.onCardAdded();
            }
        } else if (requestCode == 42) {
            // Google Pay result for the order payment
            if (resultCode == RESULT_OK) {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String token = getGpayToken(paymentData);
                // The card info is stored even when no token comes back, before the token is
                // checked.
                PaymentManager.getInstance().getPaymentOptions().setGpayCardInfo(getGpayCardInfo(paymentData));
                // Only a token that is present and not empty moves on to the Google Pay payment
                // chain; otherwise the pay button, disabled in onPayRequested, is enabled again.
                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    PaymentManager.getInstance().getPaymentOptions().setGpayToken(token);
                    payByGooglePay();
                    return;
                }
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            } else {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            // Google Pay result for tips
            PaymentData paymentData = PaymentData.getFromIntent(data);
            String token = getGpayToken(paymentData);
            // The token, not an order id, is handed to onPaymentResult as its first argument.
            if (paymentData != null && !TextUtils.isEmpty(token)) {
                onPaymentResult(token, paymentData);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (paymentOptionsView != null && paymentOptionsView.isBonusDistributionShown()) {
            paymentOptionsView.hideBonusDistribution();
            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }
            return;
        }
        if (completionView != null && completionView.isAwardMode()) {
            completionView.showFinishMode();
            return;
        }
        // Cleared before leaving so nothing held there runs after the screen closes.
        pendingCallback = null;
        super.onBackPressed();
    }

    @Override
    protected void onNetworkLost() {
        // Checked again because the callback can fire while a network is still available; in that
        // case nothing is cancelled.
        if (!isNetworkAvailable()) {
            showNoNetworkState();
            // The card, Google Pay and desk chains are stopped, but needsStatusCheck is left as it
            // is, so onNetworkRestored can go back to watching the payment state.
            cancelCardPayment();
            cancelPayDisposable();
            cancelDeskPayment();
        }
    }

    @Override
    protected void onNetworkRestored() {
        if (isNetworkAvailable()) {
            // subscribeOrderUpdates returns early while the stream is still alive, so this only
            // restarts a stream that was disposed or ended with an error.
            subscribeOrderUpdates();
            resumePayment();
            hideNoNetworkState();
        }
    }

    @Override
    protected void onPaymentStateChanged() {
        // Only a finished order that was not canceled gets the options view; if none existed it is
        // created and shown before refresh is called on it.
        if (OrderManager.getInstance().isOrderFinished() && !OrderManager.getInstance().isOrderCanceled()) {
            if (paymentOptionsView == null) {
                ensurePaymentOptionsView();
                showPaymentOptions();
            }
            paymentOptionsView.refresh();
        }
    }

    @Override
    public void onPayRequested() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Cash, corporate, deposit and terminal payments need no gateway step here; calcTotal
        // completes the payment and its success swaps in the completion view.
        if (options.isCashPayment() || options.isCorporatePayment() || options.isDepositPayment() || options.isTerminalPayment()) {
            progressDialog.show();
            calcTotal();
        } else if (options.isCardPayment()) {
            // Cleared so the new card payment may go through one auth step again.
            authDialogShown = false;
            payByCard();
        } else if (options.isGooglePayPayment()) {
            if (paymentOptionsView != null) {
                // The button stays disabled while the Google Pay sheet is open; the 42 branch of
                // onActivityResult enables it again unless a token starts the payment.
                paymentOptionsView.setPayButtonState(false);
            }
            requestGooglePay();
        }
    }

    @Override
    public void onBackRequested() {
        // An empty CardForGate is what gets resolved; a result goes to onPaymentMethodSelected and
        // an error to onCardAddError, which both lead towards adding or choosing a card.
        CardForGate gate = new CardForGate("", "", "", "");
        Disposable disposable = PaymentManager.getInstance().resolvePaymentMethod(gate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentMethodSelected,
                        this::onCardAddError);
        disposables.add(disposable);
    }

    @Override
    public void onInputModeResize() {
        Window window = getWindow();
        if (window != null) {
            // STATE_HIDDEN together with ADJUST_RESIZE keeps the keyboard closed at first and lets
            // the window shrink when it opens; onInputModePan below uses ADJUST_PAN, which shifts
            // the window instead.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onInputModePan() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onBonusShown() {
        topBarView.setVisibility(View.VISIBLE);
        setTopBarTitle(R.string.select_payment_options_bonus);
        logPaymentDistribution();
    }

    @Override
    public void onBonusHidden() {
        topBarView.setVisibility(View.GONE);
    }

    @Override
    public void onAuthAmountEntered(String volume) {
        // The entered value is confirmed against the transactionId stored by handleAuthStep.
        submitCardAuth(volume);
    }

    @Override
    public void onPaymentProgressDismissed() {
        progressDialog.dismiss();
    }

    @Override
    public void onCalcRequested(double bonusVolume, double depositVolume, double corpOverdraftValue, double originalTotal) {
        progressDialog.show();
        // The four values go to distributePayment; a success closes the dialog and shows the
        // options again, a failure shows the distribution error toast.
        calcAmounts(bonusVolume, depositVolume, corpOverdraftValue, originalTotal, this::onDistributionDone);
    }

    @Override
    public void onTipsPaymentRequested(double tipsValue, String cardId) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // An empty card id or a non-positive tip stops here with a toast, before the action
        // button is locked.
        if (TextUtils.isEmpty(cardId)) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }
        if (tipsValue <= 0.0) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }

        // Results go to onTipsResult, which may keep polling; errors go to onTipsError, which
        // unlocks the action button and offers a retry.
        Disposable disposable = paymentManager.payTips(cardId, tipsValue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTipsResult,
                        this::onTipsError);
        disposables.add(disposable);
    }

    @Override
    public void onGooglePayRequested() {
        // Without a completion view the award counts as 0, so nothing happens.
        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (awardAmount > 0.0) {
            GooglePayRequestBuilder paymentDataProvider = PaymentManager.getInstance().getGooglePayRequestBuilder();
            PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();

            if (paymentDataProvider != null) {
                JsonElement json = paymentDataProvider.buildPaymentRequest(awardAmount);
                // A request that cannot be built ends here silently, with the action button
                // unchanged.
                if (json == null) return;

                // The Google Pay sheet returns to onActivityResult under 47, which calls
                // onPaymentResult with the token.
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(json.toString())),
                        this,
                        47);
            }
        }
    }

    /**
     * Called from the 47 branch of onActivityResult with the Google Pay token as orderId; that
     * value and the card info go to payTipsWithGooglePay. A missing value, no data or a
     * non-positive award stops here with a toast before the action button is locked.
     */
    public void onPaymentResult(String orderId, PaymentData data) {
        if (TextUtils.isEmpty(orderId)) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }
        if (data == null) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        if (awardAmount <= 0.0) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }

        PaymentOptions.GpayCardInfo gpayCardInfo = getGpayCardInfo(data);
        // Results go to onCashlessResult, which may open the auth screen and poll; errors share
        // onTipsError with card tips.
        Disposable disposable = PaymentManager.getInstance().payTipsWithGooglePay(gpayCardInfo, orderId, awardAmount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCashlessResult,
                        this::onTipsError);
        disposables.add(disposable);
    }

    @Override
    public void onFundsFillingRequested() {
        // Once the funds screen is done, refreshPaymentCards reloads the list of cards.
        FundsFillingActivity.launchCreated(this, this::refreshPaymentCards);
    }

    @Override
    public void onOrderCompleted() {
        // The order of these steps matters: logTipsApplied reads the current order and the
        // completion view's award, so it runs before clearOrderRoute calls removeOrder for that
        // order, and disposeAll stops any stream that could react to the change.
        Analytics.getInstance().logOrderClosed();
        disposeAll();
        logTipsApplied();
        clearOrderRoute();
        SessionManager.getInstance().reset();
        PaymentManager.getInstance().setOrderClosed(true);
        MainActivity.start(this);
        finish();
    }

    @Override
    public void onRateNow() {
        // Opening the store also disables future prompts, and the chosen action is logged.
        openStore();
        AppConfig.getInstance().disableRateApp();
        Analytics.getInstance().logRateAppAction("rate_now");
    }

    @Override
    public void onNotNow() {
        Analytics.getInstance().logRateAppAction("not_now");
    }

    @Override
    public void onDoNotAskAgain() {
        AppConfig.getInstance().disableRateApp();
        Analytics.getInstance().logRateAppAction("do_not_ask");
    }

    /**
     * Public so other code can reload cards; success only switches the options view to its card
     * list and failure to its error state.
     */
    public void loadPaymentCards() {
        if (paymentOptionsView != null) {
            paymentOptionsView.showCardsLoading();
        }
        Disposable disposable = AccountHolder.getInstance().loadPaymentCards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentCardsLoaded,
                        this::onPaymentCardsError);
        disposables.add(disposable);
    }

    /**
     * Each update is skipped for a view that is not attached, such as the options view after the
     * completion view replaces it.
     */
    private void refreshViews() {
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.refresh();
        }
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.updatePaymentInfo();
        }
        if (completionView != null && ViewCompat.isAttachedToWindow(completionView)) {
            completionView.refreshStatistics();
        }
    }

    private void readExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing extra reads as false, the same as startNotReady.
                readyToProcess = extras.getBoolean("readyToProcessState");
            }
        }
    }

    private void resumeReadyFlow() {
        // initialized is normally still false here because order emissions come later, so the
        // setup runs; onOrderReceived then marks it done without repeating it.
        if (!initialized) {
            initPaymentState();
        }
        updatePaymentFlow();
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        // Not cancelable, so a tap outside cannot hide the progress while a payment request is
        // running.
        progressDialog.setCancelable(false);
    }

    private void ensurePaymentOptionsView() {
        // Can be called again safely; the existing view and its listener are kept.
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    private void initTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(MarkerColor.WHITE);
        topBarView.setBackBackgroundType(MarkerColor.WHITE);
        topBarView.applyLargeTitleStyle();
        topBarView.setClickListener(this::onTopBarClicked);
        // Hidden until onBonusShown; the back button is its only use, through onTopBarClicked.
        topBarView.setVisibility(View.GONE);
    }

    private void setTopBarTitle(int titleResId) {
        topBarView.setTitle(getString(titleResId));
        topBarView.fillContainer();
    }

    private void onTopBarClicked(View v) {
        closePaymentOptions();
    }

    private void closePaymentOptions() {
        // Does nothing unless the bonus distribution is open, so a tap at any other time is
        // ignored.
        if (paymentOptionsView.isBonusDistributionShown()) {
            paymentOptionsView.hideBonusDistribution();
            topBarView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets and prepares the payment flow, then picks the first view. Example: an unpaid, not
     * canceled order with cash or corporate selected goes straight to options; a prepaid,
     * confirmed, not skipped order with no pending payment goes to completion.
     */
    private void initPaymentState() {
        OrderManager orderManager = OrderManager.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();

        paymentManager.resetPaymentFlow();
        paymentManager.preparePayment();
        // A pending payment left from before is restored so the checks below and updatePaymentFlow
        // see it.
        if (paymentManager.hasPendingPayment()) {
            paymentManager.restorePendingPayment();
        }

        if (!orderManager.isOrderPaid() && !orderManager.isOrderCanceled()) {
            if (paymentManager.isCorporateSelected() || paymentManager.isCashSelected()) {
                showPaymentOptions();
                return;
            }
        }

        // Options are shown while payment still needs the user, meaning not prepaid, pending or
        // not confirmed, unless payment was skipped or the order is already paid or canceled.
        if ((!paymentManager.isPrepaid() || paymentManager.hasPendingPayment() || !paymentManager.isPaymentConfirmed())
                && !paymentManager.isPaymentSkipped()
                && !orderManager.isOrderPaid()
                && !orderManager.isOrderCanceled()) {
            showPaymentOptions();
            return;
        }

        showCompletionView();
    }

    /**
     * Picks whether to finish the payment now, wait with the progress dialog or do nothing; the
     * outer check lets it act only with no pending payment, or with Google Pay, corporate or a
     * held payment.
     */
    private void updatePaymentFlow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        if (!paymentManager.hasPendingPayment()
                || options.isGooglePayPayment()
                || paymentManager.isCorporateSelected()
                || paymentManager.isPaymentHeld()) {

            // Any non-zero deposit amount completes the payment at once, before the state checks
            // below.
            if (options.getDepositAmount() != 0) {
                calcTotal();
                return;
            }

            if (paymentManager.isPaymentPending() && !options.isBonusPayment() && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            // The next checks leave Google Pay payments to their own result path instead of
            // completing them here.
            if (paymentManager.isGooglePayPending()) {
                return;
            }
            if (options.isGooglePayPayment() && paymentManager.isCardPaymentPending()) {
                return;
            }
            if (options.isGooglePayPayment() && !OrderManager.getInstance().isOrderActive()) {
                return;
            }
            if (options.isGooglePayPayment() && options.isBonusPayment()) {
                return;
            }

            // A payment still awaited on an unpaid order only keeps the progress dialog up; its
            // result arrives through the order stream.
            if (paymentManager.isAwaitingPayment() && !paymentManager.isPaymentCompleted() && !OrderManager.getInstance().isOrderPaid()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                return;
            }

            // Started or completed payments show the dialog and then reach calcTotal; a held
            // payment shows it and waits.
            if (paymentManager.isPaymentStarted() || paymentManager.isPaymentCompleted()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (paymentManager.isPaymentHeld()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                return;
            } else if (options.isBonusPayment() && !paymentManager.isPaymentConfirmed()
                    && !options.isGooglePayPayment()
                    && OrderManager.getInstance().isOrderFinished()
                    && !options.isCardPayment()) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                return;
            }

            calcTotal();
        }
    }

    /**
     * Decides whether the first showPaymentOptions should log and start the timer. Example: a card
     * payment with neither cash nor corporate selected ends at true; a cash, corporate or deposit
     * payment, a missing order or missing options ends at false.
     */
    private void updatePayButtonState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            pendingPaymentOptions = false;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            pendingPaymentOptions = false;
            return;
        }

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            pendingPaymentOptions = false;
            return;
        }

        // A confirmed bonus payment counts as needing options unless cash or corporate is also
        // selected.
        if (options.isBonusPayment() && paymentManager.isPaymentConfirmed()) {
            pendingPaymentOptions = paymentManager.isCashSelected() || paymentManager.isCorporateSelected() ? false : true;
            return;
        }
        if (options.isCashPayment()) {
            pendingPaymentOptions = false;
            return;
        }
        if (options.isCorporatePayment()) {
            pendingPaymentOptions = false;
            return;
        }
        if (options.isDepositPayment()) {
            pendingPaymentOptions = false;
            return;
        }
        if (paymentManager.isCashSelected()) {
            pendingPaymentOptions = false;
            return;
        }
        if (paymentManager.isCorporateSelected()) {
            pendingPaymentOptions = false;
            return;
        }

        pendingPaymentOptions = true;
    }

    private void refreshPaymentCards() {
        // Cards are only reloaded while the options view exists.
        if (paymentOptionsView != null) {
            loadPaymentCards();
        }
    }

    private void cancelHideTimer() {
        // Both references are nulled so a second call does nothing.
        if (hideHandler != null && hideRunnable != null) {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler = null;
            hideRunnable = null;
        }
    }

    private void addAwardToOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        // Only a positive award on an existing order is recorded, after a tip succeeds.
        if (order != null && awardAmount > 0) {
            OrderManager.getInstance().setOrderAward(order.getId(), awardAmount);
        }
    }

    private void restorePaymentState() {
        // The options come back first, so the failure dialog, when allowed, shows over them.
        showPaymentOptions();
        showPaymentFailure();
    }

    private void calcTotal() {
        // Used by most success paths; success goes to onPaymentSuccess and errors to onCalcError.
        Disposable disposable = PaymentManager.getInstance().completePayment(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSuccess,
                        this::onCalcError);
        disposables.add(disposable);
    }

    private void calcAmounts(double bonusVolume, double depositVolume, double corpOverdraftValue, double originalTotal, SuccessCallback successCallback) {
        // The final false is passed to distributePayment; the caller's callback runs on success.
        Disposable disposable = PaymentManager.getInstance().distributePayment(bonusVolume, depositVolume, corpOverdraftValue, originalTotal, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(successCallback::onSuccess, this::onCalcAmountsError);
        disposables.add(disposable);
    }

    /**
     * Starts a card payment, or resumes one saved for the order, and watches it until a result.
     */
    private void payByCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        String bindingId = options.getBindingId();

        // Without a binding id nothing starts; only the error toast shows and no progress dialog
        // opens.
        if (TextUtils.isEmpty(bindingId)) {
            showPaymentError();
            return;
        }

        progressDialog.show();

        Order order = OrderManager.getInstance().getCurrentOrder();
        // A transaction saved for this order, or for id 0 when there is no order, is polled
        // instead of paying twice.
        String existingTransactionId = paymentManager.getSavedTransactionId(order != null ? order.getId() : 0L);

        if (!TextUtils.isEmpty(existingTransactionId)) {
            transactionId = existingTransactionId;
            pollCashlessStatus();
            return;
        }

        // The card share wins when positive; a hold always charges the full amount to pay.
        // Example: cardAmount 0 and amountToPay 300 give 300.
        double totalCost = options.getCardAmount() > 0 ? options.getCardAmount() : options.getAmountToPay();
        if (options.isHoldPayment()) {
            totalCost = options.getAmountToPay();
        }
        // A zero total with bonus in play and a Google Pay or card payment pending falls back to
        // the full amount to pay.
        if (totalCost == 0 && options.isBonusPayment() && options.getBonusAmount() > 0 && (paymentManager.isGooglePayPending() || paymentManager.isCardPaymentPending())) {
            totalCost = options.getAmountToPay();
        }

        double finalTotalCost = totalCost;

        // Results that are not created are filtered out and go no further; created ones pay by
        // binding and then observe the order's payment result.
        cardPaymentDisposable = paymentManager.createPayment(order, false)
                .toFlowable()
                .filter(PaymentResult::isCreated)
                .flatMap(txId -> paymentManager.payWithCard(bindingId, finalTotalCost))
                .flatMap(txId -> paymentManager.observePaymentResult(order))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult,
                        this::onPaymentError);
        disposables.add(cardPaymentDisposable);

        // The flags are set after subscribe, yet still before any result runs, since results are
        // delivered later on the main thread.
        payPending = true;
        errorShown = false;
        paymentInProgress = true;
        needsStatusCheck = true;
    }

    private void payByGooglePay() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        // The card share, then the amount to pay, then the total less bonus. Example: total 500,
        // bonus 200 and both others 0 give 300.
        double amount = options.getCardAmount() > 0.0 ? options.getCardAmount()
                : options.getAmountToPay() > 0.0 ? options.getAmountToPay()
                : options.getTotalCost() - options.getBonusAmount();

        progressDialog.show();

        // After the payment is created the Google Pay card is bound, and its card id pays the
        // amount; errors go to onPaymentStatusError, which also resets the order's payment.
        payDisposable = paymentManager.createPayment(order, false)
                .toFlowable()
                .filter(PaymentResult::isCreated)
                .flatMap(result -> paymentManager.bindGooglePayCard().toFlowable())
                .flatMap(transaction -> paymentManager.payWithCard(transaction.getCardId(), amount))
                .flatMap(result -> paymentManager.observePaymentResult(order))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult,
                        this::onPaymentStatusError);
        disposables.add(payDisposable);

        errorShown = false;
        paymentInProgress = true;
        payPending = true;
        needsStatusCheck = true;
    }

    private void submitCardAuth(String amount) {
        // Uses the transactionId stored by handleAuthStep; its result passes through
        // handlePaymentResult like any other payment result.
        Disposable disposable = PaymentManager.getInstance().confirmAuthAmount(transactionId, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult,
                        this::onPaymentError);
        disposables.add(disposable);
    }

    private void disposeAll() {
        // The named Disposable fields stay non-null but disposed; the cancel helpers and
        // subscribeOrderUpdates check isDisposed, so they still work afterwards.
        disposables.clear();
    }

    private void resetFailureDialogDismissed() {
        // Bound to the OK button of the hold confirmation, which allows showPaymentFailure to show
        // its dialog later.
        failureDialogDismissed = false;
    }

    private void resumePayment() {
        // Only an unfinished card or Google Pay payment is watched again; once it has completed or
        // failed, nothing restarts.
        if (needsStatusCheck) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (order != null) {
                deskPaymentDisposable = paymentManager.observePaymentState(order, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handlePaymentResult,
                                this::onPaymentError);
                disposables.add(deskPaymentDisposable);
            }
        }
    }

    private void loadDeskPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The desk check starts only when the manager says this order needs one.
        if (!paymentManager.needsPaymentCheck(order)) {
            return;
        }
        // Results go through onDeskPaymentResult, which passes on only the states that need
        // handling.
        deskPaymentDisposable = paymentManager.observePaymentState(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDeskPaymentResult,
                        this::onPaymentError);
        disposables.add(deskPaymentDisposable);
    }

    private void loadCards() {
        if (completionView != null) {
            completionView.clearAwardState();
            completionView.setListElementsClickable(false);
        }

        CardForGate emptyCard = new CardForGate("", "", "", "");
        // A failed resolve is replaced by the empty card so loadCards still runs; a success
        // reloads the award list.
        cardBindDisposable = PaymentManager.getInstance().resolvePaymentMethod(emptyCard)
                .onErrorReturn(e -> emptyCard)
                .flatMapObservable(v -> PaymentManager.getInstance().loadCards())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardsLoaded,
                        this::onCardsLoadError);
        disposables.add(cardBindDisposable);
    }

    private void pollCashlessStatus() {
        // transactionId comes from the last auth step or from a saved transaction.
        Disposable disposable = PaymentManager.getInstance().getTransactionState(transactionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResult,
                        this::onPaymentError);
        disposables.add(disposable);
    }

    private void pollTipsStatus(String paymentId) {
        // An empty payment id ends the polling of that tip.
        if (TextUtils.isEmpty(paymentId)) {
            return;
        }

        tipsPaymentDisposable = PaymentManager.getInstance().observeTipsTransaction(paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTipsTransactionResult,
                        this::onTipsError);
        disposables.add(tipsPaymentDisposable);
    }

    private void cancelDeskPayment() {
        // Each cancel helper checks isDisposed first and nulls its field, so it can be called any
        // number of times.
        if (deskPaymentDisposable != null && !deskPaymentDisposable.isDisposed()) {
            deskPaymentDisposable.dispose();
            deskPaymentDisposable = null;
        }
    }

    private void cancelCardPayment() {
        if (cardPaymentDisposable != null && !cardPaymentDisposable.isDisposed()) {
            cardPaymentDisposable.dispose();
            cardPaymentDisposable = null;
        }
    }

    private void cancelPayDisposable() {
        if (payDisposable != null && !payDisposable.isDisposed()) {
            payDisposable.dispose();
            payDisposable = null;
        }
    }

    private void saveOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Only positive ids are saved, as a string.
        if (order != null && order.getId() > 0) {
            OrderManager.getInstance().saveFinishedOrderId(String.valueOf(order.getId()));
        }
    }

    private void persistOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // The draft and route points are cleared only for an order with a positive id.
        if (order != null && order.getId() > 0) {
            OrderManager.getInstance().clearOrderDraft();
            OrderManager.getInstance().clearRoutePoints();
        }
    }

    private void resetOrderPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // The state in the options is cleared first, then the manager resets the payment for
            // this order id.
            paymentManager.getPaymentOptions().setPaymentState(null);
            paymentManager.resetPayment(String.valueOf(order.getId()));
        }
    }

    private boolean isCashlessAllowed() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // True only for cash without bonus; onPaymentSuccess uses it to skip the success toast.
        return options != null && !options.isBonusPayment() && options.isCashPayment();
    }

    private CrewType getCrewType() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int crewType = order.getCrewTypeId();
            // The order's crew type id is looked up; a missing order gives null, which ends
            // logTipsApplied early.
            return CrewTypeManager.getInstance().getCrewType(crewType);
        }
        return null;
    }

    private void showPaymentOptions() {
        showContent(R.id.finish_order_content_container, paymentOptionsView);
        // The flag is cleared so repeated calls log once; the timer started below sets it back
        // after 500 ms, after which the next call logs again.
        if (pendingPaymentOptions) {
            pendingPaymentOptions = false;
            Analytics.getInstance().logPaymentOptionsOpen();
            logPaymentOptionsConfirm();
            scheduleHide();
        }
    }

    /**
     * Each call builds a new completion view and repeats every step below, including the order-id
     * save and the analytics.
     */
    private void showCompletionView() {
        completionView = new FinishOrderCompletionView(this);
        completionView.setListener(this);
        showContent(R.id.finish_order_content_container, completionView);

        progressDialog.dismiss();
        // true means sharing only opens for an order already marked paid; otherwise the rate-app
        // dialog may appear.
        showPostOrderDialog(true);
        resetOrderPayment();
        saveOrderId();
        persistOrder();
        logOrderFinish();
        logBonusConfirmed();
        // The desk check and the order stream stop here, so no further order emission or payment
        // check reaches this screen.
        cancelDeskPayment();
        cancelOrderSubscription();

        if (PaymentManager.getInstance().hasPendingPayment()) {
            PaymentManager.getInstance().clearPendingPayment();
        }

        Analytics.getInstance().logOrderCompletionOpen();
    }

    private void showAddCardPrompt() {
        AddCardPromptDialog dialog = new AddCardPromptDialog();
        dialog.setCancelable(false);
        // Dismissing the prompt makes the award area interactive again; accepting opens the
        // add-card screen.
        dialog.setListener(createAddCardCallback());
        dialog.show(getSupportFragmentManager(), null);
    }

    private AddCardPromptDialog.Listener createAddCardCallback() {
        return new AddCardPromptDialog.Listener() {
            @Override
            public void onDismissed() {
                if (completionView != null) {
                    completionView.setAwardInteractive(true);
                }
            }

            @Override
            public void onAccepted() {
                AddCardActivity.start(FinishOrderActivity.this);
            }
        };
    }

    private void showRateAppDialog() {
        // A dialog brought back after the phone turns is the one shown.
        if (!rateAppShown && AppConfig.getInstance().canShowRateApp()
                && getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG") == null) {
            // Set before showing, so callbacks that run later cannot open a second one.
            rateAppShown = true;
            RateAppDialog dialog = new RateAppDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
        }
    }

    private void showPostOrderDialog(boolean afterOrder) {
        // Example: afterOrder true with sharing enabled but the order unpaid falls through to the
        // rate-app dialog; afterOrder false opens sharing whenever it is enabled.
        if (AppConfig.getInstance().isSharingEnabled() && (OrderManager.getInstance().isOrderPaid() || !afterOrder)) {
            openSharing();
        } else if (!rateAppShown && AppConfig.getInstance().isRateAppEnabled()) {
            showRateAppDialog();
        }
    }

    private void openSharing() {
        // Set before the sharing screen starts, so onResume on return sees it and offers the
        // rate-app dialog.
        returnedFromShare = true;
        AppConfig.getInstance().onSharingShown();
        Analytics.getInstance().logSharingOpen();
        SharingActivity.start(this, SharingActivity.StartMode.ORDER_FINISH);
    }

    public void openStore() {
        PackageManager packageManager = this.getPackageManager();
        String packageName = this.getPackageName();
        Uri storeUri = Uri.parse("market://details?id=" + packageName);
        Uri playUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
        Intent fallback = new Intent(Intent.ACTION_VIEW, playUri);
        // The store app scheme is tried first, then the web page; with neither handled, only a
        // toast shows.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
        } else if (fallback.resolveActivity(packageManager) != null) {
            startActivity(fallback);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    private void showPaymentFailure() {
        // The progress dialog is kept while a payment runs, even when no failure dialog follows.
        if (progressDialog.isShowing() && !paymentInProgress) {
            progressDialog.dismiss();
        }
        // Shown only after the hold confirmation appeared and its OK was pressed, and only until
        // the user dismisses this dialog.
        if (!paymentFailedShown) {
            return;
        }
        if (failureDialogDismissed) {
            return;
        }

        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setTitle(R.string.finish_order_activity_payment_failure_title);
        confirmDialog.setMessage(R.string.finish_order_activity_payment_failure);
        confirmDialog.setButtonText(R.string.available_crews_status_cancel_order_dialog_negative_button);
        confirmDialog.setCancelable(false);
        confirmDialog.setOnButtonClickListener(this::onFailureDialogDismissed);
        // Allowing state loss lets the dialog be shown even when this runs after the activity's
        // state was saved.
        confirmDialog.showAllowingStateLoss(getSupportFragmentManager(), null, this);
    }

    private void showHoldConfirm() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Shown at most once, since onOrderReceived sets paymentFailedShown right after calling
        // this.
        if (paymentFailedShown) {
            return;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setTitle(R.string.dialog_alert_title);
        confirmDialog.setMessage(R.string.finish_order_activity_hold_confirm_wait);
        confirmDialog.setButtonText(R.string.app_ok);
        confirmDialog.setCancelable(false);
        confirmDialog.setOnButtonClickListener(this::resetFailureDialogDismissed);
        confirmDialog.showAllowingStateLoss(getSupportFragmentManager(), null, this);
    }

    private void showPaymentError() {
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
    }

    private void showTipsErrorDialog() {
        TipsErrorDialog dialog = new TipsErrorDialog();
        dialog.setListener(new TipsErrorDialog.Listener() {
            @Override
            public void onRetry() {
                if (completionView != null) {
                    // Retry puts the view back in award mode so another tip can be sent; cancel
                    // only resets the award subtitle.
                    completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
                    completionView.applyDisplayMode(completionView);
                }
            }

            @Override
            public void onCancel() {
                if (completionView != null) {
                    completionView.resetAwardSubtitle();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "TIPS_ERROR_DIALOG_TAG");
    }

    private void cancelOrderSubscription() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    private void onPaymentSuccess() {
        progressDialog.dismiss();
        // The completion view comes first because showCompletionView also closes the progress
        // dialog and stops the order stream.
        showCompletionView();
        if (!isCashlessAllowed()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        }
        saveOrderPaymentState();
        // Clearing all subscriptions stops the polling and booking calls still running for the
        // finished payment.
        disposeAll();
        Analytics.getInstance().logPaymentSuccess();
        // Runs showPostOrderDialog(false) after 500 ms unless sharing was already opened. With
        // false, sharing opens whenever it is enabled, even if the order is not marked paid.
        new Handler().postDelayed(this::onDelayedPostOrder, 500);
        // Cleared last; the handlers that read it run later on the main thread.
        paymentInProgress = false;
    }

    private void onCalcError(Throwable e) {
        // Any message other than "104" shows a toast and stays on the current view; "104", a null
        // error or a null message moves to the completion view.
        if (e != null && e.getMessage() != null && !e.getMessage().equals("104")) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        } else {
            showCompletionView();
        }
        progressDialog.dismiss();
        AppLogger.getInstance().logCaughtError(e);
    }

    private void onCalcAmountsError(Throwable e) throws Exception {
        // The options stay on screen so the user can change the distribution and try again.
        progressDialog.dismiss();
        AppLogger.getInstance().logCaughtError(e);
        Toast.makeText(this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();
    }

    private void onDistributionDone() {
        progressDialog.dismiss();
        // The options view is shown again with the distribution applied.
        showPaymentOptions();
    }

    private void onDeskPaymentResult(PaymentResult result) throws Exception {
        // Results without a status are ignored and the desk check keeps running.
        if (result == null || result.getStatus() == null) {
            return;
        }
        // Held, auth-required, completed and failed states are handled like any payment result;
        // any other state closes the progress and stops the desk check.
        if (result.isHeld() || result.isAuthRequired() || result.isCompleted() || result.isFailed()) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            handlePaymentResult(result);
        } else {
            progressDialog.dismiss();
            cancelDeskPayment();
        }
    }

    private void onPaymentError(Throwable error) {
        // With no network nothing changes, so onNetworkRestored can still resume the check because
        // needsStatusCheck stays true.
        if (isNetworkAvailable()) {
            cancelCardPayment();
            cancelPayDisposable();
            progressDialog.dismiss();
            AppLogger.getInstance().logCaughtError(error);
            // Only the first error of an attempt shows the toast, even when several chains fail
            // for it.
            if (!errorShown) {
                errorShown = true;
                showPaymentError();
            }
            saveOrderPaymentState();
            paymentInProgress = false;
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            // Cleared so a later network restore does not restart status checks for a failed
            // payment.
            needsStatusCheck = false;
        }
    }

    private void onPaymentStatusError(Throwable e) throws Exception {
        // Offline errors are left to the network callbacks; online ones clear the order's payment
        // before the shared error handling.
        if (isNetworkAvailable()) {
            resetOrderPayment();
            onPaymentError(e);
        }
    }

    /**
     * Handles Google Pay tip results: success marks the award done and records it, failure or
     * cancel unlocks the button and offers a retry, and any other status keeps polling.
     */
    private void onCashlessResult(CashlessTransaction transaction) {
        if (transaction == null) {
            return;
        }

        BaseTransaction.Status status = transaction.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showAwardComplete();
                completionView.setAwardLinkClickable(false);
            }
            addAwardToOrder();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.setAwardLinkClickable(true);
            }
            showTipsErrorDialog();
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            // Confirmation needs both a confirmation value and a path. Without both, the
            // transaction is not opened and is only polled.
            if (!TextUtils.isEmpty(transaction.getConfirmation()) && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                PaymentAuthActivity.start(this);
            }
            pollTipsStatus(transaction.getPaymentId());
        } else {
            pollTipsStatus(transaction.getPaymentId());
        }
    }

    private void onCardAddError(Throwable throwable) throws Exception {
        // With linked cards the prompt lets the user choose; with none the add-card screen opens
        // directly.
        if (PaymentManager.getInstance().hasLinkedCards()) {
            showAddCardPrompt();
        } else {
            AddCardActivity.start(this);
        }
        AppLogger.getInstance().logCaughtError(throwable);
    }

    /**
     * Handles card tip results; unlike onCashlessResult, a failure or cancel goes back to finish
     * mode without the error dialog.
     */
    private void onTipsResult(TipsTransaction transaction) {
        if (transaction == null) {
            return;
        }

        BaseTransaction.Status status = transaction.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showAwardComplete();
                completionView.setAwardLinkClickable(false);
            }
            addAwardToOrder();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showFinishMode();
                completionView.setAwardLinkClickable(true);
            }
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(transaction.getConfirmation()) && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                PaymentAuthActivity.start(this);
            }
            pollTipsStatus(transaction.getPaymentId());
        } else {
            pollTipsStatus(transaction.getPaymentId());
        }
    }

    /**
     * Polling result for a tip: success or failure ends the poll and updates the view, and any
     * other status leaves the subscription running for the next emission.
     */
    private void onTipsTransactionResult(TipsTransaction transaction) {
        if (transaction == null) {
            return;
        }

        BaseTransaction.Status status = transaction.getStatus();
        if (status == BaseTransaction.Status.SUCCESS) {
            if (tipsPaymentDisposable != null) {
                tipsPaymentDisposable.dispose();
                tipsPaymentDisposable = null;
            }
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showAwardComplete();
                completionView.setAwardLinkClickable(false);
            }
            addAwardToOrder();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            if (tipsPaymentDisposable != null) {
                tipsPaymentDisposable.dispose();
                tipsPaymentDisposable = null;
            }
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showFinishMode();
                completionView.setAwardLinkClickable(true);
            }
            showTipsErrorDialog();
        }
    }

    private void onTipsError(Throwable e) {
        // Every tip error unlocks the action button and the award link so the user can retry from
        // the dialog.
        AppLogger.getInstance().logCaughtError(e);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setProgressVisible(false);
            completionView.setAwardLinkClickable(true);
        }
        showTipsErrorDialog();
    }

    /**
     * The list itself is unused; the view refreshes its award list and collapses it.
     */
    private void onCardsLoaded(List<PaymentCard> cards) {
        if (completionView != null) {
            completionView.refreshAwardList();
            completionView.collapseAwardList();
        }
    }

    private void onCardsLoadError(Throwable throwable) {
        // The failed chain is dropped and the list becomes clickable again so the user can retry.
        if (cardBindDisposable != null) {
            cardBindDisposable.dispose();
            cardBindDisposable = null;
        }
        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setProgressVisible(false);
            completionView.refreshAwardList();
        }
        AppLogger.getInstance().logCaughtError(throwable);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    private void onDelayedPostOrder() {
        // Skipped once sharing has been opened, so the prompt does not come up twice.
        if (!returnedFromShare) {
            showPostOrderDialog(false);
        }
    }

    private void handleAuthStep(PaymentResult result) {
        // Stored so that submitCardAuth and pollCashlessStatus act on this transaction. An auth
        // type other than "amount" or "web_form" gets no prompt. An amount dialog brought back after
        // the phone turns is the one shown.
        transactionId = result.getTransactionId();
        String authType = result.getAuthType();

        // Only an "amount" auth opens the entry dialog; its value comes back through
        // onAuthAmountEntered.
        if ("amount".equals(authType)
                && getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") == null) {
            CardAuthDialog authDialog = new CardAuthDialog();
            authDialog.setListener(this);
            authDialog.setCancelable(false);
            authDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(authType)) {
            // A web form auth passes its URL as the confirmation path before the auth screen
            // opens.
            PaymentManager.getInstance().setConfirmationPath(result.getAuthUrl());
            PaymentAuthActivity.start(this);
        }
    }

    /**
     * Single sink for card, Google Pay, desk and order-stream payment results; it chooses a branch
     * by state and then records any amount the result carries.
     */
    private void handlePaymentResult(PaymentResult result) {
        // A null result counts as a broken payment: the options return and the card and Google Pay
        // chains stop.
        if (result == null) {
            restorePaymentState();
            cancelCardPayment();
            cancelPayDisposable();
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        // Only the first auth request of a payment is handled; later ones fall through to the
        // amount update.
        if (result.isAuthRequired() && !authDialogShown) {
            authDialogShown = true;
            handleAuthStep(result);
        } else if (result.isCompleted() && !options.isHoldPayment()) {
            options.setPaymentState(null);
            calcTotal();
            cancelCardPayment();
            cancelPayDisposable();
            cancelDeskPayment();
            needsStatusCheck = false;
            transactionId = null;
            // The state is saved after transactionId is cleared, so no stale transaction is polled
            // later.
            paymentManager.savePaymentState(order);
        } else if (result.isFailed()) {
            restorePaymentState();
            cancelCardPayment();
            cancelPayDisposable();
            cancelDeskPayment();
            needsStatusCheck = false;
            paymentManager.savePaymentState(order);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!errorShown) {
                errorShown = true;
                showPaymentError();
            }
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            // The order's payment is reset last, after the button is enabled and the state saved.
            resetOrderPayment();
        } else if (result.isHeld()) {
            paymentManager.markPaymentHeld(order);
        }

        // This runs after every non-null branch; an empty amount leaves the paid amount unchanged.
        String amount = result.getAmount();
        if (!TextUtils.isEmpty(amount)) {
            try {
                options.setPaidAmount(Double.parseDouble(amount));
            } catch (NumberFormatException e) {
                // an unparsable amount keeps the previous value
            }
        }
    }

    /**
     * A null amount throws NullPointerException inside parseDouble, which is caught like a bad
     * number.
     */
    private void applyPaymentAmount(PaymentResult result) {
        try {
            PaymentManager.getInstance().getPaymentOptions().setPaidAmount(Double.parseDouble(result.getAmount()));
        } catch (NumberFormatException | NullPointerException e) {
            // an unparsable amount keeps the previous value
        }
    }

    /**
     * Example: a CardForGate with no linked cards opens the add-card screen, and with linked cards
     * shows the prompt; a PaymentCard shows the prompt only when cards are linked; any other type
     * does nothing.
     */
    private void onPaymentMethodSelected(PaymentMethod item) throws Exception {
        if (item instanceof CardForGate) {
            if (!PaymentManager.getInstance().hasLinkedCards()) {
                AddCardActivity.start(this);
                return;
            }
        } else if (item instanceof PaymentCard) {
            if (!PaymentManager.getInstance().hasLinkedCards()) {
                return;
            }
        } else {
            return;
        }
        showAddCardPrompt();
    }

    /**
     * The loaded list is not read; the options view shows the cards from its own data.
     */
    private void onPaymentCardsLoaded(List<?> cards) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.showCards();
        }
    }

    private void onPaymentCardsError(Throwable throwable) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.showCardsError();
        }
        AppLogger.getInstance().logCaughtError(throwable);
    }

    private Order onOrderReceived(Order order) {
        // The first emission runs the one-time setup in this order: booking, payment state, flow
        // and desk payment check. Payment state and flow are skipped when resumeReadyFlow already
        // ran them. Later emissions only refresh the views and re-check the state.
        if (!initialized) {
            initialized = true;
            loadBookingTransaction();
            if (!readyToProcess) {
                initPaymentState();
                updatePaymentFlow();
            }
            loadDeskPayment();
        }
        refreshViews();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        // A completed card order whose bonus equals the whole cost and whose payment is complete
        // needs no charge. Example: cardAmount 0, total 400 and bonus 400 finish at once and
        // return early.
        if (order.isCompleted()) {
            double totalCost = options.getCardAmount();
            boolean cashless = options.isCardPayment();
            double originalCost = options.getTotalCost();
            double postPayment = options.getBonusAmount();

            if (cashless && totalCost <= 0 && postPayment == originalCost && paymentManager.isPaymentCompleted()) {
                calcTotal();
                progressDialog.dismiss();
                showCompletionView();
                return order;
            }
        }

        // A hold payment shows its confirmation once, then the options and the saved state; the
        // early return skips the checks below.
        if (options.isHoldPayment() && !paymentFailedShown) {
            showHoldConfirm();
            paymentFailedShown = true;
            showPaymentOptions();
            saveOrderPaymentState();
            return order;
        }

        // An order paid by the driver, paid offline or with a deposit, with no bonus and no
        // confirmation, goes to the completion view.
        if (!options.isBonusPayment() && options.getBonusAmount() == 0 && !paymentManager.isPaymentConfirmed()
                && (order.isPaidByDriver() || order.isPaidOffline() || options.getDepositAmount() != 0)) {
            showCompletionView();
        }

        if (order.isCanceled() && !cancelDialogShown) {
            cancelDialogShown = true;
            CancelOrderDialog dialog = new CancelOrderDialog();
            String message = order.getCancelMessage();
            if (!TextUtils.isEmpty(message)) {
                dialog.setMessage(message);
            }
            // Closing the cancel dialog runs the same close-out as finishing the order.
            dialog.setOnCloseListener(this::onOrderCompleted);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }
        return order;
    }

    /**
     * Reads the stored payment state after onOrderReceived: a paid, non-hold payment finishes at
     * once, and a failed one re-arms the options logging and shows the error unless a payment is
     * still running.
     */
    private Order handleOrderPaymentStatus(Order order) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.isPaid() && !options.isHoldPayment()) {
            onPaymentSuccess();
        } else if (options.isPaymentFailed() && !options.isHoldPayment()) {
            pendingPaymentOptions = true;
            if (!paymentInProgress) {
                progressDialog.dismiss();
            }
            if (!errorShown && !paymentInProgress) {
                errorShown = true;
                showPaymentError();
            }
        }
        return order;
    }

    /**
     * Books the card share ahead of payment only for a card payment with a binding and a positive
     * amount; each missing condition ends it quietly.
     */
    private void loadBookingTransaction() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentOptions().isCardPayment()) {
            return;
        }
        String bindingId = paymentManager.getPaymentOptions().getBindingId();
        if (TextUtils.isEmpty(bindingId)) {
            return;
        }
        double totalCost = paymentManager.getPaymentOptions().getCardAmount();
        if (totalCost <= 0) {
            return;
        }

        // Booking errors are only logged; a successful result updates the paid amount.
        Disposable disposable = paymentManager.bookAmount(bindingId, totalCost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBookingResult,
                        e -> AppLogger.getInstance().logCaughtError(e));
        disposables.add(disposable);
    }

    private void onBookingResult(PaymentResult result) throws Exception {
        if (result != null && !TextUtils.isEmpty(result.getAmount())) {
            applyPaymentAmount(result);
        }
    }

    private void subscribeOrderUpdates() {
        // Guards against a second live stream when onNetworkRestored calls this again.
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }

        // Each order passes through onOrderReceived and handleOrderPaymentStatus on the main
        // thread; only orders needing payment go on to observeOrderPayment on io, and results
        // return to handlePaymentResult.
        orderSubscription = OrderManager.getInstance().observeCurrentOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::onOrderReceived)
                .map(this::handleOrderPaymentStatus)
                .filter(order -> isPaymentRequired(order))
                .observeOn(Schedulers.io())
                .flatMapSingle(order -> PaymentManager.getInstance().observeOrderPayment(order, true))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onPaymentError)
                .subscribe(this::handlePaymentResult,
                        this::onPaymentError);
        disposables.add(orderSubscription);
    }

    private boolean isPaymentRequired(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        boolean cashPayment = paymentManager.isCashSelected();
        boolean postPayment = options.isPostPayment();
        boolean auth = options.isCardPayment();

        // Post-payment with cash selected, or a card payment started on this screen. Example: a
        // card payment after onResume cleared payPending stays filtered out.
        return postPayment && cashPayment || auth && payPending;
    }

    private void onPaymentOptionsDelayed() {
        pendingPaymentOptions = true;
    }

    private void scheduleHide() {
        // Each call replaces both fields; after 500 ms pendingPaymentOptions becomes true again.
        hideRunnable = this::onPaymentOptionsDelayed;
        hideHandler = new Handler();
        hideHandler.postDelayed(hideRunnable, 500);
    }

    private void logScreenOpen() {
        Bundle parameters = new Bundle();
        // Logged on every onResume with an empty parameter bundle.
        Analytics.getInstance().logScreen(this, Screens.ORDER_FINISH, getClass(), parameters);
    }

    private void logOrderFinish() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putDouble("cost", options.getTotalCost());
        // The referral code comes from an active auth state first, then from a stored code, else
        // the literal "null"; whichever is used is cleared so it is sent once.
        AuthState state = AuthManager.getInstance().getReferralState();
        if (state != null && state.isActive()) {
            params.putString("referral_code", state.getCode());
            AuthManager.getInstance().clearReferralState();
        } else if (!TextUtils.isEmpty(AuthManager.getInstance().getReferralCode())) {
            params.putString("referral_code", AuthManager.getInstance().getReferralCode());
            AuthManager.getInstance().clearReferralCode();
        } else {
            params.putString("referral_code", "null");
        }
        params.putString("first_launch", AuthManager.getInstance().isFirstLaunch() ? "true" : "false");
        Analytics.getInstance().logEvent("on_order_finish", params);
        // Pending events are sent right away, together with this one.
        Analytics.getInstance().sendPendingEvents();
    }

    private void logTipsApplied() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        CrewType crewType = getCrewType();
        if (crewType == null) {
            return;
        }
        // Without a crew type or a tips requirement for it, nothing is logged.
        Requirement requirement = RequirementsManager.getInstance().getTipsRequirement(crewType);
        if (requirement == null) {
            return;
        }
        boolean tipsApplied = false;
        List<OrderStateItem> properties = order.getOrderParams();
        if (properties != null && !properties.isEmpty()) {
            for (OrderStateItem item : properties) {
                if (item != null && item.getRequirementId() == requirement.getRequirementId()) {
                    // only the first parameter of the tips requirement is checked
                    tipsApplied = item.getValue() != null && item.getValue() > 0;
                    break;
                }
            }
        }
        // The tips amount stored by the manager counts as applied when the order parameters show
        // none.
        if (!tipsApplied) {
            tipsApplied = OrderManager.getInstance().getTipsAmount() > 0.0;
        }
        if (!tipsApplied) {
            return;
        }
        // The logged sum is the completion view's award, or 0 when there is no view.
        double tipAmount = completionView != null ? completionView.getAwardAmount() : 0.0;
        Bundle params = new Bundle();
        params.putDouble("sum", tipAmount);
        Analytics.getInstance().logEvent("on_tips_applied", params);
    }

    private void logBonusConfirmed() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) {
            return;
        }
        // Only a positive bonus is logged.
        if (options.getBonusAmount() <= 0) {
            return;
        }
        Analytics.getInstance().logEvent("on_bonus_confirmed", new Bundle());
    }

    private void logPaymentDistribution() {
        Analytics.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    private void logPaymentOptionsConfirm() {
        Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_payment_options_confirm_open", params);
    }

    private void onFailureDialogDismissed() {
        // Dismissing the failure dialog holds it back again until another hold confirmation OK.
        failureDialogDismissed = true;
    }

    private void clearOrderRoute() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // The order's payment data is cleared before the order is removed, both by the same
            // id.
            PaymentManager.getInstance().clearOrderPayment(order.getId());
            OrderManager.getInstance().removeOrder(order.getId());
        }
    }

    private void saveOrderPaymentState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Without an order, 0 is stored as the last id and a null order is passed on.
        PaymentManager.getInstance().setLastOrderId(order != null ? order.getId() : 0L);
        PaymentManager.getInstance().savePaymentState(order);
    }

    /**
     * A plain start reads as not ready, as startNotReady.
     */
    public static void start(Context context) {
        startNotReady(context);
    }

    /**
     * The true extra makes onCreate run the payment-state setup at once instead of waiting for the
     * first order emission.
     */
    public static void startReady(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", true);
        context.startActivity(intent);
    }

    /**
     * The false extra leaves the payment-state setup to the first order emission.
     */
    public static void startNotReady(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", false);
        context.startActivity(intent);
    }
}
