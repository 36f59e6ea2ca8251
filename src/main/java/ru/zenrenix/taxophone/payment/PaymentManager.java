/*
 * Holds one process-wide payment state for the taxi client: the current selection of payment (a
 * PaymentOptions), flags for card loading, binding and deletion, and the subjects that report
 * those jobs. Most public methods wrap blocking calls to CardsApi, TransactionApi or
 * GpayTransactionApi in RxJava streams that run at subscription. Their outcomes are kept in
 * CardStorage and OrderPaymentStorage. Card payment of an order goes hold, then charge through
 * chargeIfHeld; a hold that needs the bank's page is saved and polled by getTransactionState, and
 * checkOrderResult stores the final outcome. startCardsLoad, startCardBinding and deleteCard each
 * make a new subject per call, so its getter must be read after the start call. reset() drops the
 * instance, and the next getInstance() rebuilds it from the current settings.
 */
package ru.zenrenix.taxophone.payment;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.payment.gateway.PaymentFeatures;
import ru.zenrenix.taxophone.core.payment.gateway.api.CardsApi;
import ru.zenrenix.taxophone.core.payment.gateway.api.PaymentTokenApi;
import ru.zenrenix.taxophone.core.payment.gateway.gpay.GooglePayHelper;
import ru.zenrenix.taxophone.core.payment.gateway.gpay.GooglePayParams;
import ru.zenrenix.taxophone.core.payment.gateway.storage.CardStorage;
import ru.zenrenix.taxophone.core.payment.gateway.storage.ClientPaymentSettings;
import ru.zenrenix.taxophone.core.payment.gateway.storage.OrderPaymentStorage;
import ru.zenrenix.taxophone.core.payment.gateway.storage.PaymentSettings;
import ru.zenrenix.taxophone.core.payment.gateway.transactions.AmountCalculator;
import ru.zenrenix.taxophone.core.payment.gateway.transactions.GpayTransactionApi;
import ru.zenrenix.taxophone.core.payment.gateway.transactions.PaymentFormatter;
import ru.zenrenix.taxophone.core.payment.gateway.transactions.TransactionApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessOrderRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayCheckRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOption;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

public class PaymentManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object;
     * reset() sets it back to null.
     */
    private static volatile PaymentManager instance;
    /**
     * Static, so it outlives reset(); each new instance overwrites it from PaymentSettings in its
     * constructor.
     */
    private static boolean testMode = false;

    /**
     * Taken from _config once its params are set; isGooglePaySupported tests it for null.
     */
    private final PaymentsClient paymentsClient;
    /**
     * The live selection and amounts. resetOptions and restorePendingPayment put a different
     * object here, so a caller holding an earlier getOptions() result keeps the old one.
     */
    private PaymentOptions options = new PaymentOptions();

    /**
     * One subject for the manager's life; getStateSubject and getCardStateUpdates both hand out
     * this same object.
     */
    private final PublishSubject<Boolean> stateSubject = PublishSubject.create();
    /**
     * Replaced by each startCardBinding and null before the first; being a PublishSubject, a late
     * subscriber misses a result already sent.
     */
    private PublishSubject<Boolean> paySubject;
    /**
     * Replaced by each startCardsLoad; an AsyncSubject sends only its last value, on completion,
     * and repeats it to subscribers that come later.
     */
    private AsyncSubject<Boolean> loadSubject;

    private final GooglePayHelper _config = new GooglePayHelper();

    /**
     * Set true when a card load starts and false when it ends or fails; isAddingCard also needs
     * loadSubject to be set.
     */
    private boolean loading;
    /**
     * True from startCardBinding until onPaymentCompleted runs or the binding stream fails.
     */
    private boolean paying;
    private boolean ready;
    private String transactionId;
    private String cardId;
    private String receiptId;

    private AsyncSubject<Boolean> deleteSubject;
    /**
     * True from deleteCard until onCardDeleted has stored the fresh list or the stream fails.
     */
    private boolean deleting;
    private boolean orderClosed;
    private long lastOrderId;
    /**
     * Saved by savePaymentState together with pendingOrderId; hasPendingPayment matches the two
     * against the current order.
     */
    private PaymentOptions pendingOptions;
    private long pendingOrderId;

    // ================= Singleton =================

    private PaymentManager() {

        // The merchant id and key are read from settings only here. Later changes reach the params
        // only through a new instance, after reset().
        // The test mode of the service's payments is read from the settings with them.
        setTestMode(PaymentSettings.isTestMode());
        // setParams runs before getPaymentsClient, so the helper has the merchant params when the
        // client is asked for.
        _config.setParams(createPaymentParams());
        paymentsClient = _config.getPaymentsClient();
    }

    public static PaymentManager getInstance() {

        if (instance == null) {

            // The lock is only taken while no instance exists; the second null check stops two
            // threads that passed the first from building two managers.
            synchronized (PaymentManager.class) {

                if (instance == null) {

                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    private GooglePayParams createPaymentParams() {

        // Merchant id and key come from PaymentSettings; the third argument is passed as null.
        return new GooglePayParams(getMerchantId(), getMerchantKey(), null);
    }

    // ================= Flow helpers =================

    private GpayTransactionRequest getOrderTransactionRequest() {

        return GpayTransactionApi.buildOrderTransactionRequest();
    }

    private GpayCheckRequest getReadyRequest() {

        return GpayTransactionApi.buildReadyRequest();
    }

    private GpayTransactionRequest getTransactionRequest() {

        return GpayTransactionApi.buildTransactionRequest();
    }

    private GpayCheckRequest getStatusRequest() {

        return GpayTransactionApi.buildStatusRequest();
    }

    private void resetPaymentSelection() {

        options.resetSelection();
    }

    private void applyDefaultIfInvalid() {

        // Only a selection that options itself reports as invalid is replaced; a valid one is left
        // alone.
        if (options.isPaymentTypeInvalid()) {

            options.setDefaultPayment();
        }
    }

    private void applyDefaultIfCardAllowed() {

        if (isCardAllowed()) {

            options.setDefaultPayment();
        }
    }

    private GpayTransaction saveGpayTransaction(GpayTransaction transaction) throws Exception {

        // Only stored while Google Pay is the selected method; otherwise, and for null, the
        // transaction comes back untouched and nothing is saved.
        if (options.isGooglePay() && transaction != null) {

            options.setGpayTransaction(transaction);
            // 16, 128, 8: final, transient and static fields are left out of the JSON
            storeGpayJson(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().toJson(transaction));
        }
        return transaction;
    }

    private void storeGpayJson(String json) {

        OrderPaymentStorage.saveGpayTransactionJson(json);
    }

    private Boolean onPaymentCompleted(PaymentCard card, Boolean success) throws Exception {

        // Cleared before the check so that paying is false after a failure too; doOnError in
        // startCardBinding clears it as well.
        paying = false;
        if (!success) {

            // A false result becomes an error, so paySubject ends with onError instead of sending
            // false.
            throw new IOException();
        }
        // The card is updated first, then its id is stored as processed, then the client ids; all
        // three happen only on success.
        CardStorage.updateCard(card);
        storeProcessedCard(card.getId());
        saveClientIds();
        return Boolean.TRUE;
    }

    private Boolean saveCurrentOrderId(Boolean success) throws Exception {

        // A true status with a current order stores that order's id as text; the status itself is
        // returned unchanged either way.
        if (success) {

            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {

                logOrderNumber(String.valueOf(order.getOrderId()));
            }
        }
        return success;
    }

    private void storeProcessedCard(String id) {

        OrderPaymentStorage.saveProcessedCard(id);
    }

    private void saveClientIds() {

        // No clients means nothing is stored; a null or empty list is also skipped by the next
        // check.
        if (!AccountHolder.getInstance().hasClients()) {

            return;
        }
        List<BonusInfo> clients = AccountHolder.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {

            for (BonusInfo client : clients) {

                OrderPaymentStorage.saveClientId(client.getId());
            }
        }
    }

    public io.reactivex.Single<PaymentResult> getBookingTransaction(String orderId, double amount) {

        // fromCallable defers the hold until subscription, so each subscriber makes its own hold.
        return io.reactivex.Single.fromCallable(() -> TransactionApi.hold(orderId, amount));
    }

    public io.reactivex.Flowable<PaymentResult> getBookingTransactionObservable(String orderId, double amount) {

        // defer builds the charge per subscription: nothing is charged at call time, and two
        // subscribers make two charges.
        return io.reactivex.Flowable.defer(() -> io.reactivex.Flowable.just(TransactionApi.charge(orderId, amount)));
    }

    public boolean isOrderPaidOnDesk() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && OrderPaymentStorage.isPaid(order.getOrderId());
    }

    public void markDeskPayment(long orderId) {

        OrderPaymentStorage.markPaid(orderId);
    }

    public boolean hasDeskRecord(Order order) {

        return order != null && OrderPaymentStorage.hasRecord(order.getOrderId());
    }

    public void markOrderPaid() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) OrderPaymentStorage.markOrderPaid(order.getOrderId());
    }

    // ================= Cards API =================

    public io.reactivex.Single<List<PaymentCard>> getCardsList(boolean forceReload) {

        // filterCards both changes the selection and stores the list, so every emission of this
        // stream also writes CardStorage.
        return io.reactivex.Single.fromCallable(() -> CardsApi.getCards(forceReload)).map(cards -> filterCards(cards));
    }

    public Observable<List<PaymentCard>> loadCardsAsync() {

        // Set at call time, before any subscription; it goes back to false in onCardsLoaded or on
        // error, that is only once the returned stream runs and ends.
        loading = true;
        // The payment code is read now and captured, not at subscription.
        int paymentCode = CardStorage.getPaymentCode();

        return Observable.fromCallable(() ->
                CardsApi.loadCards(paymentCode, 40000L)
        ).map(this::onCardsLoaded)
                .doOnError(t -> loading = false);
    }

    public Observable<PaymentResult> getCardStatusDelayed(String cardId) {

        // The status is fetched when subscribed and sent 3000 ms later.
        return Observable.defer(() ->
                Observable.just(TransactionApi.getStatus(cardId))
        ).delay(3000L, TimeUnit.MILLISECONDS);
    }

    public List<PaymentCard> getCardsForOrder() {

        List<PaymentCard> list = CardStorage.getCards();
        // Never returns null, so getCardsCount and hasLinkedCards can use the list directly.
        return list != null ? list : new ArrayList<>();
    }

    public int getCardsCount() {

        return getCardsForOrder().size();
    }

    // ================= Filters =================

    private List<PaymentCard> filterCards(List<PaymentCard> cards) {

        // A null list from the server is treated as an empty one.
        if (cards == null) cards = new ArrayList<>();

        // Three cases: cards off clears the list and falls back to cash or the default; cards on
        // with no cards while not ready gets the same fallback; cards on with cards, or when
        // ready, leaves the selection alone.
        if (!isCardsFlowEnabled()) {

            // clear() empties the list passed in, the same object that was loaded.
            cards.clear();

            if (!isCardAllowed()) options.setCashPayment();
            else options.setDefaultPayment();

        } else if (cards.isEmpty() && !ready) {

            if (!isCardAllowed()) options.setCashPayment();
            else options.setDefaultPayment();
        }

        // Stored in each case, so an empty list also replaces the stored cards.
        CardStorage.saveCards(cards);
        return cards;
    }

    // Pair of (cards, whether to store them)
    @SuppressWarnings("unchecked")
    private List<PaymentCard> onCardsLoaded(androidx.core.util.Pair result) throws Exception {

        // The second part of the pair is the flag to store; null or false still returns the cards,
        // just without saving them.
        Boolean start = (Boolean) result.second;
        List<PaymentCard> cards = (List<PaymentCard>) result.first;

        loading = false;

        // loading is cleared before this check, so a failed load leaves it false too.
        if (cards == null) throw new IOException();

        if (start != null && start) CardStorage.saveCards(cards);

        return cards;
    }

    // Pair of (cards, whether to store them)
    @SuppressWarnings("unchecked")
    private Boolean onLoadCardsResult(androidx.core.util.Pair result) throws Exception {

        // Unlike onCardsLoaded this returns the store flag, not the cards; it is what loadSubject
        // sends.
        List<PaymentCard> cards = (List<PaymentCard>) result.first;
        Object started = result.second;
        boolean success;
        if (started != null) {

            success = (Boolean) started;
        } else {

            // A missing flag counts as false: the cards are not stored and false is sent.
            success = false;
        }
        loading = false;
        if (cards == null) {

            throw new IOException();
        }
        if (success) {

            CardStorage.saveCards(cards);
        }
        return success;
    }

    // ================= Cashless =================

    public boolean isCashOnlyAvailable() {

        return ClientPaymentSettings.isCashOnly();
    }

    public io.reactivex.Single<CashlessTransaction> getCashlessTransactionStream(String orderId, double amount) {

        return io.reactivex.Single.fromCallable(() ->
                TransactionApi.createCashless(orderId, amount));
    }

    public io.reactivex.Flowable<CashlessTransaction> getCashlessStatusStream(String txId) {

        // The first request goes out at once, then one every 3000 ms; interval runs on the
        // computation scheduler, so the blocking call runs there, and the stream never ends by
        // itself.
        return io.reactivex.Flowable.defer(() ->
                io.reactivex.Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                        .map(t -> TransactionApi.getCashlessStatus(txId))
        );
    }

    public boolean isCashlessOnly() {

        return PaymentSettings.isCashlessOnly();
    }

    // ================= Payment state =================

    public void clearCalcOptions() {

        options.clearCalc();
    }

    public void setDeposit(double amount) {

        if (options != null) options.setAmount(amount);
    }

    public double applyMinAmount(double amount) {

        // Zero or negative amounts are returned as given, without rounding.
        return (options != null && amount > 0) ? options.roundAmount(amount) : amount;
    }

    public boolean isNotCalcMode() {

        return !PaymentSettings.isCalcMode();
    }

    public void setTransactionId(String id) {

        transactionId = id;
    }

    public void setCardId(String id) {

        cardId = id;
    }

    public void setReceiptId(String id) {

        receiptId = id;
    }

    public boolean isTipsAllowed() {

        boolean auth = AuthManager.getInstance().hasAuthToken();

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();

        // Reads the flags through getInstance(), which after reset() is a new manager rather than
        // this one.
        PaymentManager manager = getInstance();

        // All four must hold: an auth token, Google Pay on, test mode on, and no current client or
        // an individual one.
        boolean result =
                auth &&
                manager.isGpayEnabled() &&
                manager.isTestMode() &&
                (bonus == null || bonus.getType() == BonusInfo.Type.INDIVIDUAL);

        return result;
    }

    public boolean isCardsFlowEnabled() {

        return PaymentSettings.isCardsEnabled();
    }

    public boolean isOrderDeskRecorded() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && OrderPaymentStorage.isRecorded(order.getOrderId());
    }

    public void updateDeskPaymentFlag(boolean enabled) {

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {

            // Writes the flag under the current order's id; with no current order nothing is
            // written.
            OrderPaymentStorage.setDeskFlag(order.getOrderId(), enabled);
        }
    }

    public io.reactivex.Single<PaymentResult> getDeskPaymentStream(Order order, boolean enabled) {

        return io.reactivex.Single.fromCallable(() -> TransactionApi.getOrderResult(order, enabled));
    }

    public io.reactivex.Flowable<PaymentResult> getDeskPaymentPolling(Order order, boolean enabled) {

        // Polls every 3000 ms from the start and keeps going until the subscriber disposes.
        return io.reactivex.Flowable.defer(() ->
                io.reactivex.Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                        .map(t -> TransactionApi.getOrderResult(order, enabled))
        );
    }

    public void setDeskPaymentFlag(boolean enabled) {

        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {

            // The current order is only checked for presence; the flag goes to
            // setDeskFlagForCurrent without an id.
            OrderPaymentStorage.setDeskFlagForCurrent(enabled);
        }
    }

    public boolean isOrderCardPaid() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && OrderPaymentStorage.isCardPaid(order.getOrderId());
    }

    public boolean isPaidOnDeskWithoutCalc() {

        return getOptions().isCardPayment() && !PaymentSettings.isPrepayRequired();
    }

    public PaymentOptions getOptions() {

        return options;
    }

    // ================= Cashless API =================

    public io.reactivex.Single<CashlessTransaction> getCashlessOrderStream(PaymentOptions.GpayCardInfo info, String endpoint, double amount) {

        // The request is built now, with the current order's number and id; with no order the
        // number is null and the id 0.
        CashlessOrderRequest request = GpayTransactionApi.buildOrderPaymentRequest(
                info,
                endpoint,
                amount,
                OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getNumber() : null,
                OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getOrderId() : 0L
        );

        // The payment itself is sent only when subscribed.
        return io.reactivex.Single.fromCallable(() -> GpayTransactionApi.payOrder(request));
    }

    public io.reactivex.Single<TipsTransaction> getTipsTransaction(String cardId, double amount) {

        return io.reactivex.Single.fromCallable(() ->
                TransactionApi.createTips(cardId, amount)
        );
    }

    public io.reactivex.Flowable<TipsTransaction> getTipsStatusStream(String cardId) {

        return io.reactivex.Flowable.defer(() ->
                io.reactivex.Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                        .map(t -> TransactionApi.getTipsStatus(cardId))
        );
    }

    // ================= Checks =================

    public boolean isTestMode() {

        return testMode;
    }

    public boolean isLoading() {

        return loading;
    }

    public io.reactivex.Single<Boolean> getCardStatus() {

        GpayCheckRequest request = getReadyRequest();

        // A ready result goes through onPaymentStatusChanged, which stores the current order id
        // when the answer is true.
        return io.reactivex.Single.fromCallable(() -> GpayTransactionApi.isReadyToPay(request)).map(this::onPaymentStatusChanged);
    }

    public io.reactivex.Single<Boolean> getCardStatusStream() {

        GpayCheckRequest request = getStatusRequest();

        return io.reactivex.Single.fromCallable(() -> GpayTransactionApi.checkStatus(request));
    }

    public boolean isFixedPaymentAvailable() {

        // True only for an online selection when the settings ask for prepayment;
        // isCardCheckoutAvailable is the same with the prepayment test negated.
        return options.isOnlinePayment() && PaymentSettings.isPrepayRequired();
    }

    public PaymentsClient getPaymentsClient() {

        return paymentsClient;
    }

    public GooglePayHelper getGooglePayHelper() {

        return _config;
    }

    public ru.zenrenix.taxophone.managers.payment.googlepay.request.GooglePayRequestBuilder getGooglePayRequestBuilder() {

        return new ru.zenrenix.taxophone.managers.payment.googlepay.request.GooglePayRequestBuilder();
    }

    /**
     * Methods besides cash that the client can manage: cards, cashless or Google Pay.
     */
    public boolean hasPaymentMethods() {

        return isCardAllowed() || isCashlessEnabled() || isGpayEnabled();
    }

    // The bank's confirmation page (3-D Secure) of the last payment that asked for one.
    private String confirmationPath;

    public String getConfirmationPath() {

        return confirmationPath;
    }

    public void setConfirmationPath(String confirmationPath) {

        this.confirmationPath = confirmationPath;
    }

    public boolean isCardChargedOnOrder() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && OrderPaymentStorage.isCharged(String.valueOf(order.getOrderId()));
    }

    public PublishSubject<Boolean> getStateSubject() {

        return stateSubject;
    }

    public boolean isPaymentAllowed() {

        // Postpay tests whether card tips are allowed, otherwise whether cash is allowed; the
        // result must also pass the client's cash setting.
        boolean mode =
                PaymentSettings.isPostpay()
                        ? isCardTipsAllowed()
                        : isCashAllowed();

        return mode && ClientPaymentSettings.isCashAllowed();
    }

    public boolean isCardDisabled() {

        return PaymentSettings.isCardDisabled();
    }

    /** The ride paid in cash after it may take the client's bonuses: the pre-order checks ask about them then */
    public boolean canPayWithCash() {

        BonusInfo bonus = AccountHolder.getInstance().getBonusInfo();
        // All five must hold: postpay, cash allowed, a price that is not fixed, bonus info present
        // and a positive amount on it.
        return PaymentSettings.isPostpay() && isCashAllowed() && !options.isFixedPrice()
                && bonus != null && bonus.getAmount() > 0;
    }

    public io.reactivex.Single<PaymentCard> getPaymentByGate(CardForGate card, String transactionId) {

        // A null card ends the stream with IOException; a card is put into CardStorage before it
        // is sent on.
        return io.reactivex.Single.fromCallable(() -> CardsApi.bindCard(card, transactionId)).map(PaymentManager::requireSavedCard);
    }

    public io.reactivex.Single<PaymentMethod> getTransactionByGate(CardForGate card) {

        return io.reactivex.Single.fromCallable(() ->
                CardsApi.getBindingMethod(card)).map(PaymentManager::requirePaymentMethod
        );
    }

    private static PaymentMethod requirePaymentMethod(PaymentMethod method) throws Exception {

        if (method == null) {

            throw new IOException();
        }
        return method;
    }

    private static PaymentCard requireSavedCard(PaymentCard card) throws Exception {

        if (card == null) {

            // The same IOException route as requirePaymentMethod, so both gate calls fail in one
            // way on null.
            throw new IOException();
        }
        CardStorage.putCard(card);
        return card;
    }

    public boolean isCashAllowed() {

        return ClientPaymentSettings.isCashAllowed();
    }

    public void startCardsLoad() {

        loading = true;
        // The result is kept for a list that subscribes (on another thread) after the load ended.
        loadSubject = AsyncSubject.create();

        final int paymentCode = CardStorage.getPaymentCode();

        // Subscribed at once, so the load runs whether or not anyone listens, unlike
        // loadCardsAsync; the value sent is the store flag from onLoadCardsResult.
        Observable.fromCallable(() -> CardsApi.loadCards(paymentCode, 40000L))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(result -> onLoadCardsResult(result))
                .doOnError(t -> loading = false)
                .subscribe(loadSubject);
    }

    public boolean isPaymentTerminalEnabled() {

        return PaymentSettings.isTerminalEnabled();
    }

    // ================= Cards =================

    public boolean isCardCheckoutAvailable() {

        return options.isOnlinePayment() && !PaymentSettings.isPrepayRequired();
    }

    public void startCardBinding(PaymentCard card) {

        paying = true;
        // Replaced per binding; getPaySubject must be read after this call and before the result
        // arrives.
        paySubject = PublishSubject.create();

        // The server's answer goes to onPaymentCompleted, which stores the card on success and
        // turns failure into an error.
        Observable.fromCallable(() -> CardsApi.process(card.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(result -> onPaymentCompleted(card, result))
                .doOnError(t -> paying = false)
                .subscribe(paySubject);
    }

    public boolean hasActiveRouteForTip() {

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();
        // Needs a current client, a client payment selection and a client that allows tips.
        return bonus != null && options.isClientPayment() && bonus.allowsTips();
    }

    public boolean isPrepaymentEnabled() {

        return PaymentFeatures.isPrepaymentEnabled();
    }

    public boolean isPostpaymentEnabled() {

        return PaymentFeatures.isPostpaymentEnabled();
    }

    public boolean isCalcCompleted() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        // State is compared by string, so a null state gives false.
        return PaymentFeatures.isCalcPaymentEnabled() && order != null && "calc_completed".equals(order.getState());
    }

    public boolean isUsePaymentTerminal() {

        return PaymentFeatures.isTerminalPaymentEnabled();
    }

    public int getPaymentCode() {

        return CardStorage.getPaymentCode();
    }

    public io.reactivex.Single<GpayTransaction> getGpayTransactionStream() {

        // Chosen at call time: an order transaction when an order is current, a plain one
        // otherwise.
        final GpayTransactionRequest paymentType;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            paymentType = getOrderTransactionRequest();
        } else {
            paymentType = getTransactionRequest();
        }

        // saveGpayTransactionSafe stores the transaction only while Google Pay is selected.
        return io.reactivex.Single.fromCallable(() -> GpayTransactionApi.createTransaction(paymentType)).map(this::saveGpayTransactionSafe);
    }

    public String getPaymentType() {

        return PaymentSettings.getPaymentType();
    }

    public String getPaymentGateway() {

        return PaymentSettings.getPaymentGateway();
    }

    public boolean isWebformPayment() {

        return PaymentSettings.getPaymentForm().equals("webform");
    }

    public boolean isPaying() {

        return paying;
    }

    public boolean isCashlessEnabled() {

        return PaymentSettings.isCashlessEnabled();
    }

    public boolean isEntityOrderActive() {

        // False without clients or a current client; otherwise entity payments must be allowed,
        // the client must be an entity and cards must be allowed.
        if (!AccountHolder.getInstance().hasClients()) return false;

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();
        if (bonus == null) return false;

        return PaymentSettings.isEntityPaymentAllowed()
                && bonus.getType() == BonusInfo.Type.ENTITY
                && isCardAllowed();
    }

    public boolean isFastCheckout() {

        return PaymentFeatures.isFastCheckoutEnabled();
    }

    public boolean isTipsOnlyNoOrder() {

        return options.isGooglePay() && !isCashlessOnly();
    }

    public boolean isCashlessMode() {

        // Cashless is offered only when no fixed online prepayment applies, neither Google Pay nor
        // card is selected and the client may pay cashless.
        return !isFixedPaymentAvailable()
                && !options.isGooglePay()
                && !options.isCardPayment()
                && ClientPaymentSettings.isCashlessAllowed();
    }

    public void setOrderDeskId(long id) {

        OrderPaymentStorage.setDeskId(id);
    }

    public void clearPaymentCache() {

        CardStorage.clear();
    }

    public void setCardOrderId(long cardOrderId) {

        OrderPaymentStorage.setCardOrderId(cardOrderId);
    }

    public void updateTransactionIds(String id) {

        // The raw id is saved first; it is then parsed once per setter.
        OrderPaymentStorage.saveIds(id);
        try {
            setCardOrderId(Long.parseLong(id));
            setDeskRecordId(Long.parseLong(id));
            setOrderDeskId(Long.parseLong(id));
        } catch (Throwable t) {
            // A non-numeric id, e.g. "abc", fails at the first parse, so none of the three setters
            // run, though saveIds has already stored it.
            AppLogger.getInstance().logCaughtError(t);
        }
    }

    public double getMaxTipAmount() {

        return ClientPaymentSettings.getMaxTipAmount();
    }

    public void setAutoTips(boolean value) {

        if (options != null) {

            options.enableAutoTips(value);
        }
    }

    public void commitOptionsOnly() {

        options.resetSelection();
    }

    public boolean isTipsOnly() {

        return options.isGooglePay() && !PaymentSettings.isCashlessOnly();
    }

    // ================= Payment =================

    public void setTipAmount(double amount) {

        if (options != null) {

            // The amount is capped at the cost: 500 with a cost of 300 stores 300.
            options.setBonusAmount(Math.min(amount, options.getCost()));
        }
    }

    public Double getTipsAmount() {

        return options.getCost();
    }

    public boolean isGpayEnabled() {

        return PaymentSettings.isGpayEnabled();
    }

    public boolean isCardAllowed() {

        return ClientPaymentSettings.isCardAllowed();
    }

    public boolean isCardTipsAllowed() {

        return ClientPaymentSettings.isCardTipsAllowed();
    }

    private String getMerchantId() {

        return PaymentSettings.getMerchantId();
    }

    public void commitAll() {

        // The order matters: an invalid choice is first replaced by the default, the selection is
        // then reset, and the default is applied once more when cards are allowed.
        applyDefaultIfInvalid();
        resetPaymentSelection();
        applyDefaultIfCardAllowed();
    }

    public boolean isTipsValid() {

        if (options == null) return false;

        // Needs options, cashless on and tips in the options.
        return isCashlessEnabled() && options.hasTips();
    }

    public double getBonusCap() {

        // The balance capped at the cost: a balance of 500 on a cost of 300 gives 300.
        return options != null
                ? Math.min(options.getBonusBalance(), options.getCost())
                : 0;
    }

    /**
     * The cost left once the bonuses chosen for the order are taken off, never below 0. Without
     * bonuses in use the cost is returned as it is.
     */
    public double applyDiscount(double cost) {

        if (options == null || !options.isBonusUsed()) return cost;

        // With all bonuses used the whole balance counts, otherwise the chosen amount: a cost of
        // 300 with 120 gives 180, with 400 gives 0.
        double bonus = options.isAllBonusesUsed() ? options.getBonusBalance() : options.getBonusAmount();
        return Math.max(cost - bonus, 0);
    }

    /** Bonuses are used for the order and the client has bonuses to pay with */
    public boolean isDiscountEnabled() {

        return options != null && options.isBonusUsed() && hasBonusProgram();
    }

    public String getMerchantDesk() {

        return PaymentSettings.getMerchantDesk();
    }

    public boolean isApplicationPayment() {

        return PaymentSettings.getPaymentForm().equals("application");
    }

    public double getBaseAmount() {

        return ClientPaymentSettings.getBaseAmount();
    }

    public AsyncSubject<Boolean> getLoadSubject() {

        return loadSubject;
    }

    public void setDeskRecordId(long id) {

        OrderPaymentStorage.setRecordId(id);
    }

    public void resetOptions() {

        options = new PaymentOptions();
    }

    public boolean hasTipsOnOrder() {

        return options != null && options.isTipsIncluded();
    }

    public GpayTransaction saveGpayTransactionSafe(GpayTransaction tx)
    {
        try
        {
            // Any throwable from saving is rethrown as it is, not wrapped; sneakyThrow never
            // returns, and the throw in front of it only closes this path for the compiler.
            saveGpayTransaction(tx);
            return tx;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public String getCardMask() {

        return PaymentSettings.getCardMask();
    }

    public Boolean onPaymentStatusChanged(Boolean status)
    {
        try
        {
            // Same rethrow as saveGpayTransactionSafe: a failure in storing the order id reaches
            // the stream unchanged.
            saveCurrentOrderId(status);
            return status;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public io.reactivex.Single<PaymentResult> getCashlessByCardId(String cardId, String s)
    {
        // The first result is passed to TransactionApi.isFinished, whose Single becomes this
        // stream's result.
        return io.reactivex.Single.fromCallable(() -> TransactionApi.getResult(cardId, s)).flatMap(TransactionApi::isFinished);
    }

    public double getTotalWithTips()
    {
        // Cost plus the extra cost of the options; getTipsAmount returns options.getCost().
        return getTipsAmount() +  options.getExtraCost();
    }

    public io.reactivex.Single<String> getPaymentToken() {

        return io.reactivex.Single.fromCallable(PaymentTokenApi::getToken);
    }

    public int getCardsLimit() {

        return PaymentSettings.getCardsLimit();
    }

    public double getTipsPercent()
    {
        return ClientPaymentSettings.getTipsPercent();
    }

    public void cancelOrderPayment() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) OrderPaymentStorage.cancelOrder(order.getOrderId());
    }

    public String getMerchantName() {

        return PaymentSettings.getMerchantName();
    }

    public String getTransactionId() {

        return transactionId;
    }

    public String getCardId() {

        return cardId;
    }

    public PublishSubject<Boolean> getPaySubject() {

        return paySubject;
    }

    public String getReceiptId()
    {
        return receiptId;
    }

    public io.reactivex.Single<CashlessTransaction> getCreateGpayTransactionStream(PaymentOptions.GpayCardInfo info, String encrypted, double amount)
    {
        CashlessOrderRequest request = GpayTransactionApi.buildPaymentRequest(info, encrypted, amount);
        // The request is built at call time from the card info, the encrypted token and the
        // amount; it is sent at subscription.
        return io.reactivex.Single.fromCallable(() -> GpayTransactionApi.pay(request));
    }

    public double getMinAmount()
    {
        return options != null ? options.getAmount() : 0;
    }

    public String formatDeposit(double deposit)
    {
        return PaymentFormatter.formatAmount(deposit);
    }

    public void reset()
    {
        // The options of this instance are replaced, then the instance is dropped; the next
        // getInstance() builds a new manager that reads merchant settings and test mode again,
        // while holders of this one keep using it.
        resetOptions();
        instance = null;
    }

    public void setOrderInfo(Order order) {

        if (order != null) {

            // Clears the stored payment state kept under the order's id; a null order does
            // nothing.
            OrderPaymentStorage.resetOrder(order.getOrderId());
        }
    }

    public void logOrderNumber(String number) {

        OrderPaymentStorage.saveOrderId(number);
    }

    public void setTestMode(boolean testMode)
    {
        PaymentManager.testMode = testMode;
    }

    public String formatAmount(double amount) {

        // The payment description is the format string and the amount its only argument, formatted
        // in the app's locale.
        return String.format(LocaleManager.getInstance().getLocale(), this.getPaymentDescription(), amount);
    }

    public void markOrderPaying(Order order) {

        if (order != null) OrderPaymentStorage.markOrderPaying(order.getOrderId());
    }

    /** The desk the order's chat goes to: the record of its card payment, else the order itself */
    public String getDeskRecordName(long orderId) {

        String record = OrderPaymentStorage.getRecord(orderId);
        // Falls back to the order id as text, e.g. 1234 gives "1234", when no record is kept.
        return record != null ? record : String.valueOf(orderId);
    }

    public void setReady(boolean value) {

        ready = value;
    }

    public boolean isReady() {

        return ready;
    }

    private void applyDefaultAmounts() {

        // Only when no total is set and the payment is by card or Google Pay: the fee is moved
        // into the total first; only without a fee is the surcharge moved. Total 0, fee 50,
        // surcharge 20 gives total 50, fee 0, surcharge still 20.
        if (options.getTotal() == 0 && (options.isCardPayment() || options.isGooglePay())
                && options.getFee() > 0) {

            options.setTotal(options.getFee());
            options.setFee(0);

        } else if (options.getTotal() == 0 && (options.isCardPayment() || options.isGooglePay())
                && options.getSurcharge() > 0) {

            options.setTotal(options.getSurcharge());
            options.setSurcharge(0);
        }
    }

    public io.reactivex.Completable calcAmountsAsync(double tips, double fee, double deposit, double total, boolean enforce) {

        // Runs at call time, before subscription, so it changes options even if the stream is
        // never subscribed.
        applyDefaultAmounts();

        // The check runs at subscription; only on completion are the amounts written back, so a
        // failed calculation leaves options as they were after applyDefaultAmounts.
        return io.reactivex.Completable.fromAction(() -> AmountCalculator.calculate(
                tips, fee, deposit, total, enforce)).doOnComplete(() -> applyAmounts(fee, deposit, total, tips));
    }

    public io.reactivex.Completable calcCurrentAmountsAsync(boolean enforce) {

        applyDefaultAmounts();
        // Read at call time after the defaults; this path only checks the amounts and writes
        // nothing back.
        double amount = options.getAmount();
        double fee = options.getFee();
        double surcharge = options.getSurcharge();
        double total = options.getTotal();

        return io.reactivex.Completable.fromAction(() -> AmountCalculator.calculate(amount, fee, surcharge, total, enforce));
    }

    private void applyAmounts(double fee, double surcharge, double total, double amount) throws Exception {

        // Arguments arrive as (fee, deposit, total, tips) from calcAmountsAsync, so the deposit
        // becomes the surcharge and the tips become the amount.
        options.setFee(fee);
        options.setSurcharge(surcharge);
        options.setTotal(total);
        options.setAmount(amount);
        // The amount also becomes the bonus amount, and bonuses count as used only when it is
        // above 0.
        options.setBonusAmount(amount);
        options.setBonusUsed(amount > 0);
        // Runs last so that the split sees the values set just above.
        applySplit();
    }

    /** The amount to pay, and the card's part of it, from the total less the bonus, deposit and corporate parts */
    private void applySplit() {

        // The amount to pay is worked out from total, amount, fee and surcharge; the card's part
        // follows from it and whether the payment is online.
        double amountToPay = AmountCalculator.amountToPay(options.getTotal(), options.getAmount(), options.getFee(), options.getSurcharge());
        options.setAmountToPay(amountToPay);
        options.setCardAmount(AmountCalculator.cardAmount(amountToPay, options.isOnlinePayment()));
    }

    public void updateDeskPaymentState() {

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();

        if (options != null && bonus != null) {

            double cost = options.getCost();
            boolean fixedPrice = options.isFixedPrice();
            double amount = options.getAmount();
            double clientAmount = bonus.getAmount();

            // Only a fixed price changes the flag: a cost of 300 with an amount of 300, or a
            // client amount of 300, sets it true; other values set it false.
            if (fixedPrice) {

                updateDeskPaymentFlag(cost == amount || cost == clientAmount);
            }
        }
    }

    public String getPaymentDescription() {

        return PaymentSettings.getDescription();
    }

    public String getPaymentCurrency() {

        return ClientPaymentSettings.getCurrency();
    }

    public void clampAmount()
    {
        if (options != null)
        {
            // Caps the bonus amount at the cost, the same way setTipAmount does, but from options'
            // own amount.
            options.setBonusAmount(Math.min(options.getAmount(), options.getCost()));
        }
    }

    public io.reactivex.Flowable<PaymentResult> getPaymentStatusStream(Order order)
    {
        // Polls every 3000 ms with the flag true and stores each finished outcome; it does not
        // stop on its own, so the subscriber disposes it.
        return  io.reactivex.Flowable.defer(() -> io.reactivex.Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                        .map(t -> TransactionApi.getOrderResult(order, true))
                        .map(result -> checkOrderResult(order, result)));
    }

    // Stores the outcome of a finished payment for the order
    private static PaymentResult checkOrderResult(Order order, PaymentResult result) throws Exception {

        // An outcome in progress stores nothing; the order is only read once the payment has
        // finished, and must then be non-null.
        if (!result.isInProgress()) {

            if (!result.isPaid()) {

                OrderPaymentStorage.saveStatus(order.getOrderId(), result.getStatus());
            } else {

                // A paid order is marked paid first, then its pending payment state is reset.
                OrderPaymentStorage.markPaid(order.getOrderId());
                OrderPaymentStorage.resetOrder(order.getOrderId());
            }
        }
        return result;
    }

    private String getMerchantKey() {

        return PaymentSettings.getMerchantKey();
    }

    public io.reactivex.Single<PaymentResult> getDeskPaymentWithCancel(Order order, boolean enabled) {

        return io.reactivex.Single.fromCallable(() -> TransactionApi.getOrderResult(order, enabled)).flatMap(TransactionApi::isFinished);
    }

    // ================= Options and settings =================

    public PaymentOptions getPaymentOptions() {

        return options;
    }

    public boolean isAvailable() {

        return isReady();
    }

    public boolean isGooglePayEnabled() {

        return isGpayEnabled();
    }

    public boolean isGooglePaySupported() {

        // Google Pay can be offered once its client exists.
        return paymentsClient != null;
    }

    public boolean isDemoMode() {

        return isTestMode();
    }

    public boolean isCardPaymentEnabled() {

        return isCardsFlowEnabled();
    }

    public boolean isCardsDisabled() {

        return isCardDisabled();
    }

    public boolean isCardPaymentBlocked() {

        return isCardDisabled();
    }

    public int getMaxCardsCount() {

        return getCardsLimit();
    }

    public String getCurrency() {

        return getPaymentCurrency();
    }

    /** The number of fraction digits of an amount, as text, e.g. "2" for the format "%.2f" */
    public String getCurrencyFmt() {

        // parseNumber reads the digits out of the desk format, e.g. "%.2f" gives "2".
        return String.valueOf(PaymentFormatter.parseNumber(getMerchantDesk()));
    }

    /** The format of a plain number, e.g. "%.2f" */
    public String getCurrencyFormat() {

        return getMerchantDesk();
    }

    public String getAmountFormat() {

        return getMerchantDesk();
    }

    public String getFloatFormat() {

        return getMerchantDesk();
    }

    /** The format of an amount of money, with the currency */
    public String getBonusFormat() {

        return getPaymentDescription();
    }

    public String getCashlessLimitFormat() {

        return getPaymentDescription();
    }

    public String formatPrice(double amount) {

        return formatAmount(amount);
    }

    public String formatAmountPlain(double amount) {

        return formatDeposit(amount);
    }

    public String getFormattedAmount(double amount) {

        return formatAmount(amount);
    }

    public String formatSum(double amount) {

        return formatAmount(amount);
    }

    /** The format of a cost, with the currency */
    public String getCostFormat() {

        return getPaymentDescription();
    }

    public String getPriceFormat() {

        return getPaymentDescription();
    }

    /**
     * A sum shown as time, where the sum counts minutes: 90 gives "1:30".
     */
    public String convertMoneyToTime(double amount) {

        // Rounded to whole minutes first: 90.4 gives 90, shown as "1:30"; 125 gives "2:05".
        long minutes = Math.round(amount);
        return String.format(LocaleManager.getInstance().getLocale(), "%d:%02d", minutes / 60, Math.abs(minutes % 60));
    }

    /** The commission of a card payment as a number; empty when there is none */
    public String getCardCommission() {

        // Formatted with the plain number format when above 0; zero or less gives "".
        return options.getCommissionValue() > 0 ? formatDeposit(options.getCommissionValue()) : "";
    }

    public boolean hasCurrentOrder() {

        return OrderManager.getInstance().getCurrentOrder() != null;
    }

    public boolean isCashSelected() {

        return options.isCashSelected();
    }

    public boolean isCorporateSelected() {

        return options.isCorporateSelected();
    }

    // ================= Client account =================

    public boolean isBonusEnabled() {

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();
        return bonus != null && bonus.hasBonusAccount();
    }

    /** Bonuses may pay for an order once it has ended */
    public boolean isBonusAllowedOnFinish() {

        return isPostpaymentEnabled();
    }

    public boolean isBonusPaymentAllowed() {

        return getBonusBalance() > 0;
    }

    public boolean hasBonusProgram() {

        return isBonusEnabled() && isBonusPaymentAllowed();
    }

    public double getBonusBalance() {

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();
        return bonus != null ? bonus.getAvailableBonus() : 0;
    }

    public boolean isCashlessAvailable() {

        return isCashlessEnabled() && ClientPaymentSettings.isCashlessAllowed();
    }

    public double getCashlessBalance() {

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();
        return bonus != null ? bonus.getBalance() : 0;
    }

    /** The client's balance with the currency; empty while the balance is not known */
    public String getCashlessBalanceText() {

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();
        return bonus != null && bonus.isBalanceAvailable() ? formatAmount(bonus.getBalance()) : "";
    }

    public double getCashlessMinLimit() {

        BonusInfo bonus = AccountHolder.getInstance().getCurrentClient();
        return bonus != null ? bonus.getMinLimit() : 0;
    }

    // ================= Cards of the client =================

    public List<PaymentCard> getCards() {

        return getCardsForOrder();
    }

    public List<PaymentCard> getPaymentMethods() {

        return getCardsForOrder();
    }

    public boolean hasLinkedCards() {

        return !getCardsForOrder().isEmpty();
    }

    /** A client who already has cards is asked before another card is bound */
    public boolean isCardAgreementRequired() {

        return hasLinkedCards();
    }

    public boolean isAddCardConfirmationRequired() {

        return isCardAgreementRequired();
    }

    public io.reactivex.Single<PaymentMethod> resolvePaymentMethod(CardForGate card) {

        return getTransactionByGate(card);
    }

    public io.reactivex.Single<PaymentMethod> requestCardGate(CardForGate card) {

        return getTransactionByGate(card);
    }

    public io.reactivex.Single<PaymentOption> addCard(CardForGate card) {

        // Each PaymentMethod is cast to PaymentOption; one that is not ends the stream with
        // ClassCastException.
        return getTransactionByGate(card).cast(PaymentOption.class);
    }

    /** Waits for the server's cards to change, e.g. after a card was bound, and stores them */
    public Observable<List<PaymentCard>> loadCards() {

        return loadCardsAsync();
    }

    public io.reactivex.Single<List<PaymentCard>> loadCards(boolean forceReload) {

        return getCardsList(forceReload);
    }

    public Observable<List<PaymentCard>> fetchCards() {

        // Always forces a reload from the server, and the single list is given as an Observable.
        return getCardsList(true).toObservable();
    }

    /** Loads the cards once a card was bound; getAddingCardUpdates tells whether they changed */
    public void startAddingCard() {

        startCardsLoad();
    }

    public boolean isAddingCard() {

        // True only while a load runs and a subject exists to report it.
        return loading && loadSubject != null;
    }

    public Observable<Boolean> getAddingCardUpdates() {

        return getLoadSubject();
    }

    public void deleteCard(PaymentCard card) {

        // Each call replaces deleteSubject, as startCardBinding does with paySubject. The cards
        // are stored again from the server once the card is gone.
        deleting = true;
        deleteSubject = AsyncSubject.create();

        // Subscribed at once on io; the result reaches deleteSubject, which repeats it to late
        // subscribers.
        Observable.fromCallable(() -> CardsApi.deleteCard(card.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(this::onCardDeleted)
                .doOnError(t -> deleting = false)
                .subscribe(deleteSubject);
    }

    private Boolean onCardDeleted(Boolean deleted) throws Exception {

        // A refusal clears the flag and becomes an error on deleteSubject.
        if (!deleted) {

            deleting = false;
            throw new IOException();
        }
        // The list is reloaded from the server on the io thread and stored before deleting is
        // cleared, so isDeletingCard stays true until the new list is saved.
        CardStorage.saveCards(CardsApi.getCards(true));
        deleting = false;
        return Boolean.TRUE;
    }

    public boolean isDeletingCard() {

        return deleting;
    }

    public Observable<Boolean> getDeletingCardUpdates() {

        return deleteSubject;
    }

    public Observable<Boolean> getCardStateUpdates() {

        return stateSubject;
    }

    // ================= Top-up of the balance =================

    public io.reactivex.Single<CashlessTransaction> payWithToken(String cardId, double amount) {

        // The top-up is sent only when subscribed, once per subscriber.
        return io.reactivex.Single.fromCallable(() -> TransactionApi.topUp(cardId, amount));
    }

    public io.reactivex.Single<CashlessTransaction> payWithGooglePay(PaymentOptions.GpayCardInfo info, String token, double amount) {

        return getCreateGpayTransactionStream(info, token, amount);
    }

    /** The transaction's status every 3 seconds */
    public io.reactivex.Flowable<CashlessTransaction> getTransactionStatus(String paymentId) {

        return getCashlessStatusStream(paymentId);
    }

    // ================= Tips =================

    public io.reactivex.Single<TipsTransaction> payTips(String cardId, double amount) {

        return getTipsTransaction(cardId, amount);
    }

    public io.reactivex.Flowable<TipsTransaction> observeTipsTransaction(String paymentId) {

        return getTipsStatusStream(paymentId);
    }

    /** The tip paid with Google Pay's token, for the current order */
    public io.reactivex.Single<CashlessTransaction> payTipsWithGooglePay(PaymentOptions.GpayCardInfo info, String token, double amount) {

        // Uses the current order's number and id, which getCashlessOrderStream reads at call time.
        return getCashlessOrderStream(info, token, amount);
    }

    public io.reactivex.Single<GpayTransaction> createGpayTransaction() {

        return getGpayTransactionStream();
    }

    public io.reactivex.Single<GpayTransaction> bindGooglePayCard() {

        return getGpayTransactionStream();
    }

    // ================= Payment of the finished order =================

    /** Checks the amounts of the payment as they stand and takes them */
    public io.reactivex.Completable completePayment(boolean enforce) {

        return calcCurrentAmountsAsync(enforce);
    }

    /** Splits the cost between bonuses, deposit and corporate account, then takes the amounts */
    public io.reactivex.Completable distributePayment(double bonus, double deposit, double corporate, double total, boolean enforce) {

        // Arguments land as bonus to tips, deposit to fee, corporate to deposit; applyAmounts then
        // stores fee = deposit, surcharge = corporate and amount = bonus.
        return calcAmountsAsync(bonus, deposit, corporate, total, enforce);
    }

    public io.reactivex.Single<PaymentResult> createPayment(Order order, boolean refresh) {

        // createPayment and observeOrderPayment both return one fetch of the order's result.
        return getDeskPaymentStream(order, refresh);
    }

    public io.reactivex.Single<PaymentResult> observeOrderPayment(Order order, boolean refresh) {

        return getDeskPaymentStream(order, refresh);
    }

    /**
     * The state of the order's payment every 3 seconds; a payment held after the client's
     * confirmation is charged, and the outcome is stored for the order, as getTransactionState does
     */
    public io.reactivex.Flowable<PaymentResult> observePaymentState(Order order, boolean refresh) {

        // The order must be non-null; each poll that finds the amount held starts a charge before
        // the outcome is stored.
        return getDeskPaymentPolling(order, refresh).map(result -> checkOrderResult(order, chargeIfHeld(order.getId(), result)));
    }

    public io.reactivex.Flowable<PaymentResult> observePaymentResult(Order order) {

        return getPaymentStatusStream(order);
    }

    /** Holds the amount for the current order on its card */
    public io.reactivex.Single<PaymentResult> bookAmount(String bindingId, double amount) {

        Order order = OrderManager.getInstance().getCurrentOrder();
        // The order id is read at call time; with no order the hold is made under "0".
        return io.reactivex.Single.fromCallable(() -> TransactionApi.hold(String.valueOf(order != null ? order.getId() : 0L), amount, bindingId));
    }

    /**
     * Pays for the current order with this card (a saved one, or Google Pay's): the amount is held
     * and, once held, charged. A hold that waits for the client's confirmation on the bank's page
     * is kept as the order's saved transaction, and getTransactionState finishes it.
     */
    public io.reactivex.Flowable<PaymentResult> payWithCard(String cardId, double amount) {

        Order order = OrderManager.getInstance().getCurrentOrder();
        // Read at call time, so a change of current order during the payment does not change the
        // id used.
        long orderId = order != null ? order.getId() : 0L;

        return io.reactivex.Flowable.fromCallable(() -> {

            PaymentResult hold = TransactionApi.hold(String.valueOf(orderId), amount, cardId);
            if (!hold.isFailed()) {

                // Any hold that did not fail marks the order as paying, including one that waits
                // for the bank's page.
                OrderPaymentStorage.markOrderPaying(orderId);
            }
            if (hold.isAuthRequired()) {

                // A hold needing the bank's page keeps its transaction id and the record for the
                // order, which getSavedTransactionId and hasDeskRecord read later.
                OrderPaymentStorage.saveIds(hold.getTransactionId());
                OrderPaymentStorage.setRecordId(orderId);
            }
            // A hold already confirmed is charged at once, so the single result is the charge's;
            // otherwise the hold result itself is sent.
            return chargeIfHeld(orderId, hold);
        });
    }

    /**
     * The state of the order's card payment with this transaction every 3 seconds, until it has
     * finished; a payment held after the client's confirmation is charged, and the outcome is
     * stored for the order.
     */
    public Observable<PaymentResult> getTransactionState(String transactionId) {

        if (transactionId == null || transactionId.isEmpty()) {

            // No card payment of the order is waiting, e.g. after the bank's page of a tip.
            return Observable.empty();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        long orderId = order != null ? order.getId() : 0L;
        // The card comes from the options' binding id, read once at call time.
        String cardId = options.getBindingId();

        // Polls at once and then every 3000 ms on the computation scheduler.
        return Observable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .map(t -> {
                    PaymentResult result = chargeIfHeld(orderId, TransactionApi.getResult(cardId, transactionId));
                    // With no current order the outcome is sent on but not stored.
                    return order != null ? checkOrderResult(order, result) : result;
                })
                .takeUntil(result -> !result.isInProgress());
    }

    /** The amount held for the order is charged, unless the payment is meant to stay held */
    private PaymentResult chargeIfHeld(long orderId, PaymentResult result) throws IOException {

        // Not held, or a payment meant to stay held, comes back unchanged.
        if (!result.isHeld() || options.isHoldPayment()) {

            return result;
        }
        double held;
        try {
            // The held amount is text: "250.00" gives 250.0; null or unparseable text returns the
            // hold result without charging.
            held = Double.parseDouble(result.getAmount());
        } catch (NumberFormatException | NullPointerException e) {
            return result;
        }
        // The charge result replaces the hold result for the caller.
        return TransactionApi.charge(String.valueOf(orderId), held);
    }

    /**
     * The client's answer to the bank's question for the amount held on the card; the hold it
     * confirms is charged, and the outcome is stored for the order, as getTransactionState does
     */
    public io.reactivex.Single<PaymentResult> confirmAuthAmount(String transactionId, String amount) {

        Order order = OrderManager.getInstance().getCurrentOrder();
        long orderId = order != null ? order.getId() : 0L;
        // The order is read at call time; when the result has finished, checkOrderResult reads its
        // id, so a current order is expected then.
        return io.reactivex.Single.fromCallable(() ->
                checkOrderResult(order, chargeIfHeld(orderId, TransactionApi.confirmAmount(transactionId, amount))));
    }

    /** The transaction of the order's card payment still waiting for the client; null when none */
    public String getSavedTransactionId(long orderId) {

        return OrderPaymentStorage.getRecord(orderId);
    }

    /** A payment of the order was started and its outcome is not stored yet */
    public boolean needsPaymentCheck(Order order) {

        // True while a record waits for the bank's page, or while the order is stored as charged.
        return hasDeskRecord(order)
                || (order != null && OrderPaymentStorage.isCharged(String.valueOf(order.getId())));
    }

    public void markPaymentHeld(Order order) {

        if (order != null) OrderPaymentStorage.saveStatus(order.getId(), PaymentResult.STATUS_HELD);
    }

    /** Forgets the payment in progress of the order with this id */
    public void resetPayment(String orderId) {

        try {
            // A non-numeric id is logged and nothing is reset.
            OrderPaymentStorage.resetOrder(Long.parseLong(orderId));
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logCaughtError(e);
        }
    }

    /** Forgets everything stored about the payment of the order, once it is closed */
    public void clearOrderPayment(long orderId) {

        OrderPaymentStorage.cancelOrder(orderId);
    }

    /** Forgets the amount held for the order: the charge started, its status and its record */
    public void clearHoldInfo(long orderId) {

        OrderPaymentStorage.resetOrder(orderId);
    }

    /** Forgets that the order was paid by card */
    public void clearPaymentInfo(long orderId) {

        OrderPaymentStorage.cancelOrder(orderId);
    }

    /** Forgets that the order is to be paid at the desk */
    public void clearCardInfo(long orderId) {

        OrderPaymentStorage.setDeskFlag(orderId, false);
    }

    /** Stores that the payment of the order failed */
    public void markPaymentFailed(long orderId) {

        OrderPaymentStorage.saveStatus(orderId, PaymentResult.STATUS_FAILED);
    }

    /**
     * Sends the text to the driver in the chat of the current order, on the desk named
     * (send_chat_message). Blocks, so it is subscribed on a background thread.
     */
    public io.reactivex.Single<Boolean> sendMessage(String deskName, String text) {

        Order order = OrderManager.getInstance().getCurrentOrder();
        // The order id is read now, at call time; with no order the message goes under 0.
        long orderId = order != null ? order.getId() : 0L;

        return io.reactivex.Single.fromCallable(() -> {

            // Parameters go as name and value pairs; the auth token slot is filled with the saved
            // user id.
            retrofit2.Response<com.google.gson.JsonObject> response = ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi.getInstance()
                    .request("send_chat_message", "auth_token", AuthManager.getInstance().getSavedUserId(),
                            "order_id", orderId, "desk", deskName, "text", text);
            // A null response, an HTTP failure, an empty body or a code other than 0 all count as
            // not sent and end the stream with IOException.
            if (response == null || !response.isSuccessful() || response.body() == null
                    || response.body().get("code").getAsInt() != 0) {

                throw new IOException("send_chat_message: not sent");
            }
            return true;
        });
    }

    public void setOrderClosed(boolean closed) {

        orderClosed = closed;
    }

    public void setLastOrderId(long orderId) {

        lastOrderId = orderId;
    }

    public long getLastOrderId() {

        return lastOrderId;
    }

    /** Keeps the payment options of the order, to be restored when its payment is shown again */
    public void savePaymentState(Order order) {

        if (order != null) {

            // Keeps the same object, not a copy: changes made to options before resetOptions
            // replaces it also show in the saved state.
            pendingOptions = options;
            pendingOrderId = order.getId();
        }
    }

    public boolean hasPendingPayment() {

        Order order = OrderManager.getInstance().getCurrentOrder();
        // Matches by getId against the order saved with the options.
        return pendingOptions != null && order != null && order.getId() == pendingOrderId;
    }

    public void restorePendingPayment() {

        if (pendingOptions != null) {

            // The saved options are put back but stay saved until clearPendingPayment.
            options = pendingOptions;
        }
    }

    public void clearPendingPayment() {

        pendingOptions = null;
    }

    /** A new payment of the finished order starts with no confirmation page */
    public void resetPaymentFlow() {

        confirmationPath = null;
    }

    /** A selection that can no longer be paid with, e.g. a removed card, gives way to the default */
    public void preparePayment() {

        // Runs before the amounts, so the split below works with a payment method that can still
        // be used.
        applyDefaultIfInvalid();
        // The finished order's cost is the total to split; the bonuses chosen for the order pay
        // their part of it.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {

            // Clears the previous calculation first so earlier fee and surcharge values do not
            // stay in the split.
            options.clearCalc();
            options.setCost(order.getCost());
            options.setTotal(order.getCost());
            // Bonuses are capped at the cost: a cost of 300 with 500 bonus gives 300; with bonuses
            // not used the amount is 0.
            options.setAmount(options.isBonusUsed() ? Math.min(options.getBonusAmount(), order.getCost()) : 0);
            applySplit();
        }
    }

    /** The order was paid by card before the ride */
    public boolean isPrepaid() {

        return isOrderCardPaid();
    }

    /** The server has confirmed that the order is paid */
    public boolean isPaymentConfirmed() {

        return isOrderPaidOnDesk();
    }

    /** Nothing is left to pay: the server has confirmed the payment */
    public boolean isPaymentSkipped() {

        return isPaymentConfirmed();
    }

    public boolean isPaymentCompleted() {

        // Paid either in the options or as confirmed by the stored order state.
        return options.isPaid() || isPaymentConfirmed();
    }

    public boolean isPaymentHeld() {

        return options.isHoldPayment();
    }

    /** A charge of the order's card has started */
    public boolean isPaymentStarted() {

        return isCardChargedOnOrder();
    }

    public boolean isPaymentPending() {

        // A charge has started and no payment has been completed yet, by the options or the
        // server.
        return isPaymentStarted() && !isPaymentCompleted();
    }

    /** The payment waits for the client's confirmation on the bank's page */
    public boolean isAwaitingPayment() {

        return hasDeskRecord(OrderManager.getInstance().getCurrentOrder());
    }

    public boolean isGooglePayPending() {

        // isCardPaymentPending below is the same test for a card selection.
        return options.isGooglePay() && isPaymentPending();
    }

    public boolean isCardPaymentPending() {

        return options.isCardPayment() && isPaymentPending();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

        // At call sites T is inferred as an unchecked type, and the erased cast does not check, so
        // the original checked throwable leaves the method unwrapped.
        throw (T) thrown;
    }
}
