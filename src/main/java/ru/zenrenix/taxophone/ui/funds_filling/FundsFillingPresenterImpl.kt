/*
 * Drives the account top-up screen: it checks and formats the typed amount, builds the list of
 * payment methods, adds bank cards and carries a payment through to a final status. attachView
 * must come first, because every path writes to the lateinit view. init then wires the amount
 * field and the action button, and loadPaymentData fetches the client info that fills the default
 * amount and the payment list. Submitting pays with the selected card token or hands Google Pay to
 * the callbacks, and handleTransactionStatus then finishes, fails, opens a confirmation page or
 * polls. Rx subscriptions are collected in compositeDisposable so that detachView can cancel them.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.core.account.AccountHolder
import ru.zenrenix.taxophone.domain.account.models.ClientInfo
import ru.zenrenix.taxophone.core.analytics.Analytics
import ru.zenrenix.taxophone.logging.AppLogger
import ru.zenrenix.taxophone.order_flow.OrderManager
import ru.zenrenix.taxophone.payment.PaymentManager
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOption
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.fragments.dialogs.AddCardPromptDialog
import ru.zenrenix.taxophone.utils.NumberUtils
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity

/**
 * Презентер экрана пополнения счета
 */
class FundsFillingPresenterImpl (
    private val context: Context
) : FundsFillingPresenter {

    // Внедряются через компонент TaxophoneApplication
    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var clientInfoProvider: AccountHolder

    @Inject
    lateinit var analyticsProvider: Analytics

    /**
     * Set by attachView. Any method that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view : FundsFillingMvpView
    private var token: String? = null
    /**
     * Supplied by applyGpayCard and passed as it is to payWithGooglePay, so it stays null if no
     * card info was applied first.
     */
    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    /**
     * Each fetchCardSingle call replaces it. The handlers dispose it after their first result.
     */
    private var cardsDisposable: Disposable? = null
    /**
     * Last value parsed by the amount watcher, with any comma turned into a dot. It is 0.0 when
     * the text is empty or not a number. Both payment paths read it.
     */
    private var amount: Double = 0.0
    /**
     * Created in setupAmountInput. The watcher removes and re-adds itself by this reference around
     * its own setText calls, so those calls do not re-enter it.
     */
    private lateinit var amountWatcher: TextWatcher
    /**
     * Every call through it uses ?., so before setViewCallbacks the add-card, Google Pay and
     * finish requests do nothing.
     */
    private var listener: FundsFillingPresenter.ViewCallbacks? = null
    /**
     * Becomes true only in onCashlessSuccess on SUCCESS. From then on submit calls onFinish
     * instead of paying again.
     */
    private var finished = false
    /**
     * Read on success: null or UNCREATED_ORDER keeps cards clickable and relabels the button, and
     * any other state makes the cards unclickable.
     */
    private var orderState: FundsFillingPresenter.OrderState? = null

    /**
     * Disposed in detachView. Once disposed, RxJava disposes anything added to it at once.
     */
    private val compositeDisposable = CompositeDisposable()
    private val zeroRegex : Regex by lazy { Regex("""0+""") }
    private val amountRegex : Regex by lazy { Regex("""(\d*)""") }
    private val currencyRegex : Regex by lazy { Regex("""(\d+)""") }
    /**
     * Number of fraction digits allowed in the amount, read from paymentProvider.currencyFmt only
     * when that whole string is digits. For example "2" gives 2, while an empty string or one with
     * any non-digit gives 0. Being lazy, it is first computed after injection, so loggingProvider
     * is ready.
     */
    private val decimalPlaces : Int by lazy {
        val currency = paymentProvider.currencyFmt
        var places = 0
        if (currency.isNotEmpty()) {
            val matchResult = currencyRegex.find(currency)
            val groupValues = matchResult?.groupValues

            // find alone would accept digits inside a longer string. matches requires the whole
            // format to be digits before group 1 is parsed.
            if (currencyRegex.matches(currency)) {
                try {
                    val group = groupValues?.get(1)
                    if (group != null) {
                        // parseInt can still fail on a digit run too long for an Int. That is
                        // logged and places stays 0.
                        places = Integer.parseInt(group)
                    }
                } catch (e: Throwable) {
                    loggingProvider.logCaughtError(e)
                }
            }
        }
        places
    }
    /**
     * Accepts digits with at most one dot anywhere, including an empty string or a lone dot. Only
     * onTextChanged uses it.
     */
    private val partialAmountRegex : Regex by lazy { Regex("""(\d*\.?\d*)""") }
    /**
     * Digits, optionally a dot followed by at least one digit. submit uses it to tell card tokens
     * apart from other item ids.
     */
    private val validAmountRegex : Regex by lazy { Regex("""(\d+(\.\d+)?)""") }
    /**
     * Delay before the payment list is rebuilt after a selection.
     */
    private val delayMillis: Long = 100
    /**
     * Read once at construction. Both the key listener and the watcher use this one value.
     */
    private val decimalSeparator = get_separator()

    /**
     * Both singletons are taken at construction. getPaymentState hands paymentProvider to callers.
     */
    val settings: OrderManager = OrderManager.getInstance()
    val paymentProvider: PaymentManager = PaymentManager.getInstance()

    init {
        // Property initializers above run first, but none of them touches the injected fields; the
        // lazy ones are evaluated later.
        injectDependencies()
    }

    private fun get_amount_rgex() = amountRegex

    private fun get_currency() = paymentProvider.getCurrency()

    private fun get_zero_rgex() = zeroRegex

    private fun get_payment_methods() = paymentProvider.getPaymentMethods()

    private fun get_payment_state() = paymentProvider.isGooglePayEnabled()

    private fun get_decimal_places() = decimalPlaces

    private fun get_partial_amount_rgex() = partialAmountRegex

    private fun get_valid_amount_rgex() = validAmountRegex

    /**
     * A card can be added only when card payment is enabled and not blocked.
     */
    private fun can_add_card() = paymentProvider.isCardPaymentEnabled() && !paymentProvider.isCardPaymentBlocked()

    private fun is_gpay_enabled() = getPaymentStateOf()

    /**
     * Prefills the amount only for a client with debt. It returns null when there is no client
     * info or no debt; otherwise it returns the balance, formatted with or without currency
     * formatting as OrderManager decides.
     */
    private fun get_default_amount(): String? {
        val client = clientInfoProvider.getClientInfo() ?: return null
        if (!client.hasDebt()) return null
        if (settings.useCurrencyFormat()) {
            return paymentProvider.formatAmount(client.getBalance())
        }
        return paymentProvider.formatAmountPlain(client.getBalance())
    }

    /**
     * Requires can_add_card and room for one more card, and a maximum of 0 counts as no limit.
     * With a maximum of 3 and 3 cards saved the result is false.
     */
    private fun is_tips_allowed() = can_add_card() &&
            (paymentProvider.getMaxCardsCount() == 0 || paymentProvider.getCardsCount() < paymentProvider.getMaxCardsCount())

    // Обработчик выбора платежного метода в списке
    private fun create_payment_listener(): (PaymentItemId) -> Unit = { selected ->
        if (selected.itemId == "add_card") {
            // The add_card item starts the add-card request instead of selecting a method.
            addCard()
        } else {
            // Any other selection rebuilds the list after delayMillis on the main looper. It
            // passes a fresh listener so that later selections keep working.
            Handler(Looper.getMainLooper()).postDelayed({
                view.setPaymentItems(
                    create_payment_listener(),
                    true,
                    is_gpay_enabled(),
                    can_add_card(),
                    is_tips_allowed(),
                    get_payment_methods(),
                    get_currency()
                )
            }, delayMillis)
        }
    }

    /**
     * Runs the same submit as the action button and is used for the keyboard Done action.
     */
    private fun create_submit_action(): () -> Unit = {
        submit()
    }

    /**
     * The clicked View is ignored, so any item click submits.
     */
    private fun create_close_listener(): (View) -> Unit = {
        submit()
    }

    // Проверка и форматирование вводимой суммы пополнения
    private fun createAmountWatcher(editText: EditText): TextWatcher {
        // afterTextChanged rewrites the text into a valid amount and then stores it in amount;
        // onTextChanged collapses zeros and rewrites partial input.
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                var newAmount: Double
                var stCurrentAmount = s.toString()

                if (stCurrentAmount.isNotEmpty()) {

                    // Removed so that the setText calls below do not re-enter afterTextChanged. It
                    // is re-added after the try, even when parsing failed.
                    editText.removeTextChangedListener(amountWatcher)

                    // Замена разделителя десятичной части локализации на точку
                    if (decimalSeparator != ".")
                    {
                        // Every occurrence is replaced, so with a comma separator "12,5" becomes
                        // "12.5".
                        stCurrentAmount = stCurrentAmount.replace(decimalSeparator.toRegex(), ".")
                    }

                    try {
                        if (stCurrentAmount.contains(".")) {

                            // Убираем двойную точку, если она есть
                            if (stCurrentAmount.contains("..")) {
                                // One pass turns each pair into a single dot, so "1..5" becomes
                                // "1.5".
                                stCurrentAmount = stCurrentAmount.replace("..",".")
                            }

                            if (get_decimal_places() == 0)
                            {

                                // Удаляем из строки последнюю точку, так как нет продолжения с десятичными знаками
                                if (stCurrentAmount.endsWith("."))
                                {
                                    // With 0 places, "12." becomes "12".
                                    stCurrentAmount = stCurrentAmount.substring(0, stCurrentAmount.length - 1)
                                }
                            }

                            // Не допускаем больше десятичных знаков, чем у валюты
                            if (get_decimal_places()>0)
                            {
                                val stDecimal = stCurrentAmount.substring(stCurrentAmount.indexOf(".") + 1)
                                // Only the last character is dropped, so one extra digit is
                                // removed per edit. With 2 places, "12.345" becomes "12.34".
                                if (stDecimal.length >= get_decimal_places() + 1) {
                                    stCurrentAmount = stCurrentAmount.substring(0, stCurrentAmount.length - 1)
                                }
                            }

                            val matches = get_amount_rgex().matches(stCurrentAmount)
                            val matchResult = get_amount_rgex().find(stCurrentAmount)
                            val groupValues = matchResult?.groupValues

                            if (matches && groupValues != null && groupValues.size == 1) {
                                stCurrentAmount = groupValues[1]
                            }

                            // Если прочитанное число из строки не является числом double,
                            // то преобразование вызовет ошибку и catch не даст упасть приложению
                            newAmount = NumberUtils.getFixedPoint(stCurrentAmount.toDouble(), 2)
                            // A negative value is replaced by zero in paymentProvider.floatFormat.
                            if (newAmount < 0) {
                                editText.setText(String.format(paymentProvider.floatFormat, 0.0))
                            } else {
                                val stBigAmount = stCurrentAmount

                                // Если разделитель локализации не точка, показываем его вместо точки
                                if (decimalSeparator != ".")
                                {
                                    // The user sees the locale separator again, for example
                                    // "12,5", while the parsing above worked on "12.5".
                                    editText.setText(stBigAmount.replace(Regex("\\."), decimalSeparator))
                                }
                                else
                                {
                                    editText.setText(stBigAmount)
                                }

                            }
                        }
                        else
                        {
                            // Text without a dot must fit an Int. A longer digit run throws
                            // NumberFormatException and the field is cleared.
                            val nAmount = stCurrentAmount.toInt()
                            if (nAmount < 0) {
                                editText.setText(String.format(paymentProvider.floatFormat, 0.0))
                            }

                            // курсор перемещается в конец строки
                            editText.setSelection(editText.text.length)
                        }
                    }catch (e: NumberFormatException) {
                        // Covers both branches: any text that does not parse empties the field.
                        editText.setText("")
                    }

                    editText.addTextChangedListener(amountWatcher)
                }

                // Runs for empty text too, keeping the cursor at the end whenever there is text.
                if (editText.text != null) {
                    editText.text?.let {
                        if (it.length > 0) {
                            editText.setSelection(editText.text.length)
                        }
                    }
                }

                // Commas are replaced again because the field may now show the locale separator.
                // For example, "12,5" is stored as 12.5.
                amount = try {
                    editText.text.toString().replace(",", ".").toDouble()
                } catch (e: NumberFormatException) {
                    0.0
                }

                // The button is enabled for any non-empty text, including text that parsed to 0.0.
                view.setActionButtonEnabled(editText.text.toString().isNotEmpty())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {}

            /**
             * Runs before afterTextChanged for the same edit, as TextWatcher orders its callbacks.
             */
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                val text = s.toString()
                when {
                    // A run of zeros such as "000" collapses to a single "0".
                    get_zero_rgex().matches(text) -> {
                        editText.removeTextChangedListener(amountWatcher)
                        editText.setText("0")
                        editText.addTextChangedListener(amountWatcher)
                        editText.setSelection(editText.length())
                    }

                    // Text with at most one dot is written back as group 1, which for a full match
                    // is the whole text, and the cursor moves to the end. Text containing another
                    // separator, such as a comma, falls through unchanged.
                    get_partial_amount_rgex().matches(text) -> {
                        editText.removeTextChangedListener(amountWatcher)
                        try {
                            get_partial_amount_rgex().find(text)?.groupValues?.get(1)?.let {
                                editText.setText(it)
                            }
                        } catch (e: Throwable) {
                            // Текст оставляем без изменений
                        }
                        editText.addTextChangedListener(amountWatcher)
                        editText.setSelection(editText.length())
                    }

                    else -> {
                    }
                }
            }

        }
    }

    /**
     * Инициализация поля ввода суммы
     * Устанавливает фильтр ввода и текстовый watcher
     */
    private fun setupAmountInput() {
        view.currentValueEditText.apply {
            // Keyboard input is limited to digits and the locale separator, so no sign can be
            // typed.
            keyListener = DigitsKeyListener.getInstance("0123456789${decimalSeparator}")
            // Stored before it is added, because the watcher removes itself through amountWatcher.
            amountWatcher = createAmountWatcher(this)
            addTextChangedListener(amountWatcher)
        }
    }

    /**
     * Загрузка информации о клиенте
     * Использует RxJava для асинхронной загрузки и обработки результата
     */
    private fun loadCards() {
        // Passes false here. onCardsReceived passes true, and onCardsLoadFailed passes false
        // again.
        view.setBusy(false)
        // Loads on the io scheduler and delivers on the main thread, so the handlers may touch the
        // view.
        compositeDisposable.add(
            clientInfoProvider.loadClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onCardsReceived(it) },
                    { e -> onCardsLoadFailed(e) }
                )
        )

    }

    /**
     * Обработка успешной загрузки информации о клиенте
     * Обновляет сумму и список платежных методов
     */
    private fun onCardsReceived(it: List<ClientInfo>?) {
        view.setBusy(true)
        view.setInputEnabled(false)

        // A null or empty result leaves the amount and the list untouched. The client shown comes
        // from the holder's getClientInfo, not from the returned list.
        it?.takeUnless {it.isEmpty()}?.let {
            val client = clientInfoProvider.getClientInfo()
            client?.let {
                view.setClientInfo(it)
            }

            view.setAmount(get_default_amount())
            view.setPaymentItems(
                create_payment_listener(),
                true,
                is_gpay_enabled(),
                can_add_card(),
                is_tips_allowed(),
                get_payment_methods(),
                get_currency()
            )
        }
    }

    /**
     * Обработка ошибки при загрузке информации о клиенте
     * Показывает соответствующее сообщение об ошибке
     */
    private fun onCardsLoadFailed(e: Throwable) {
        // The list is shown with every option off and no methods or currency, and a toast tells
        // the user.
        view.setInputEnabled(false)
        view.setBusy(false)
        view.setPaymentItems(
            create_payment_listener(),
            false,
            false,
            false,
            false,
            null,
            null
        )
        loggingProvider.logCaughtError(e)
        Toast.makeText(
            context,
            R.string.dialog_about_unable_to_cancel_order_title,
            Toast.LENGTH_SHORT).show()
    }

    /**
     * Обработка обновлённого списка карт после добавления карты
     */
    private fun onCardsLoaded(it: List<PaymentCard>?) {
        // Ends the fetch subscription after its first list, so later emissions are not delivered.
        cardsDisposable?.dispose()
        // An empty id clears the selection.
        view.setSelectedPaymentItem(PaymentItemId(""))
        // Uses the freshly fetched cards instead of get_payment_methods.
        view.setPaymentItems(
            create_payment_listener(),
            true,
            is_gpay_enabled(),
            can_add_card(),
            is_tips_allowed(),
            it,
            get_currency()
        )
        view.setWaitVisible(true)
        Toast.makeText(
            context,
            R.string.activity_add_card_success,
            Toast.LENGTH_SHORT).show()
        notifyCardAdded()
        view.showEmptyState()
    }

    /**
     * Обработка ошибки при обновлении списка карт
     */
    private fun onCardsReloadFailed(e: Throwable) {
        // onCardAddFailed resets the selection and the list and shows the add-card error. The
        // reload message is added on top of it.
        cardsDisposable?.dispose()
        onCardAddFailed(e)
        Toast.makeText(
            context,
            R.string.cards_reload_failure_msg,
            Toast.LENGTH_SHORT).show()
        loggingProvider.logCaughtError(e)
    }

    /**
     * Обработка ошибки при добавлении новой карты
     * Сбрасывает выбранный платежный метод и показывает сообщение об ошибке
     */
    private fun onCardAddFailed(e: Throwable) {
        view.setSelectedPaymentItem(PaymentItemId(""))
        view.setPaymentItems(
            create_payment_listener(),
            true,
            is_gpay_enabled(),
            can_add_card(),
            is_tips_allowed(),
            get_payment_methods(),
            get_currency()
        )

        Toast.makeText(
            context,
            R.string.activity_add_card_error,
            Toast.LENGTH_SHORT).show()

        loggingProvider.logCaughtError(e)
        view.setWaitVisible(true)

    }

    /**
     * Запрос на добавление новой банковской карты
     */
    private fun addCard() {

        // Set to false here. onCardsLoaded, onCardAddFailed and the dialog's onDismissed set it
        // back to true.
        view.setWaitVisible(false)
        val card = CardForGate("", "", "", "")

        // The request's result decides between asking the callbacks and showing the prompt dialog.
        compositeDisposable.add(
            paymentProvider.addCard(card)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        onCardAdded(it)
                    },
                    {
                        onCardAddRequestFailed(it)
                    }
                )
        )
    }

    /**
     * Обработка результата добавления карты с учетом типа платежного метода
     */
    private fun onCardAdded(paymentOption: PaymentOption) {
        // For a CardForGate the dialog shows only when confirmation is required; otherwise the
        // callbacks are asked directly. A PaymentMethod leads only to the dialog, and other option
        // types do nothing.
        when (paymentOption) {
            is CardForGate -> {
                if (!paymentProvider.isAddCardConfirmationRequired()) {
                    listener?.onAddCardRequested()
                }else{
                    showAddCardDialog()
                }
            }

            is PaymentMethod -> {
                if (paymentProvider.isAddCardConfirmationRequired()) {
                    showAddCardDialog()
                }

            }

            else -> {

            }
        }
    }

    /**
     * Обработка ошибки запроса на добавление карты
     */
    private fun onCardAddRequestFailed(e: Throwable) {
        // A failed request still goes on with the add-card flow, the same way as a CardForGate
        // result, and the error is only logged.
        if (paymentProvider.isAddCardConfirmationRequired()) {
            showAddCardDialog()
        } else {
            listener?.onAddCardRequested()
        }
        AppLogger.getInstance().logCaughtError(e)
    }

    /**
     * Уведомление аналитики о добавлении новой карты
     */
    private fun notifyCardAdded() {
        analyticsProvider.logEvent("on_card_add", Bundle())
        analyticsProvider.updateUserProperties()
    }

    // Успешно пополнен счет
    private fun notifyReplenishSuccess() {
        analyticsProvider.logEvent("on_replenish_success", Bundle())
    }

    /**
     * Добавление карты с последующей перезагрузкой списка карт
     */
    private fun fetchCardSingle() {

        view.showCardsList()

        val card = CardForGate("", "", "", "")

        // onErrorReturn replaces a failed addCard with the local card, so the card list is fetched
        // whether or not the add request succeeded.
        cardsDisposable = paymentProvider.addCard(card)
            .onErrorReturn { card }
            .flatMapObservable {
                // fetchCards yields an Observable of card lists. Each emission goes to
                // onCardsLoaded, which disposes this subscription after the first.
                paymentProvider.fetchCards()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onCardsLoaded(it) },
                { onCardsReloadFailed(it) }
            )


        // The subscription is added to compositeDisposable, so detachView cancels it.
        // It is also disposed inside onCardsLoaded and onCardsReloadFailed.
        cardsDisposable?.let { compositeDisposable.add(it) }

    }

    /**
     * Обработка нажатия кнопки действия:
     * завершение, оплата через Google Pay или оплата выбранной картой
     */
    private fun submit() {

        // After a successful payment the button closes the screen instead of paying.
        if (finished) {
            listener?.onFinish()
        } else {

            if (view.selectedPaymentItem.itemId == "google_pay") {
                listener?.onGooglePaySelected()
            } else {
                val selectedId = view.selectedPaymentItem.itemId
                // Only ids made of digits, optionally with a fraction, count as card tokens.
                // "add_card" or an empty id fall through, and nothing is paid.
                if (get_valid_amount_rgex().matches(selectedId)) {
                    payWithToken(selectedId, amount)
                }
            }

        }
    }

    /**
     * Проведение платежа с использованием токена
     * Выполняет платеж через платежный шлюз, используя сохраненный токен карты
     */
    private fun payWithToken(token: String, amount: Double) {

        // The shadow, button, field and list stay locked until onCashlessSuccess or
        // onTransactionError unlocks them. Statuses that lead to polling keep them locked in the
        // meantime.
        view.setShadowVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)

        compositeDisposable.add(
            paymentProvider.payWithToken(token, amount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    handleTransactionStatus(it)
                },
                {
                    onTransactionError(it)
                }
            )
    )
    }

    /**
     * Проведение платежа с использованием Google Pay
     * Выполняет платеж через платежный шлюз, используя данные Google Pay
     */
    private fun payWithGooglePay(token: String, amount: Double) {

        view.setShadowVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)

        // gpayCardInfo comes from applyGpayCard and may be null.
        compositeDisposable.add(
            paymentProvider.payWithGooglePay(gpayCardInfo, token, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        handleTransactionStatus(it)
                    },
                    {
                        onTransactionError(it)
                    }
                )
        )
    }

    /**
     * Опрос статуса транзакции
     */
    private fun pollTransaction(transaction: CashlessTransaction) {
        // Each call replaces transactionDisposable. Every emitted status goes to
        // onCashlessSuccess, which ignores in-progress statuses and disposes the poll on a final
        // one.
        transactionDisposable = paymentProvider.getTransactionStatus(transaction.paymentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onCashlessSuccess(transaction = it) },
                { onTransactionError(it) }
            ).also {
                compositeDisposable.add(it)
            }
    }

    /**
     * As a class property it is visible to pollTransaction even though it is declared later.
     */
    private var transactionDisposable: Disposable? = null

    private fun onCashlessSuccess(transaction: CashlessTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                // Marks the form as done, so the next submit calls onFinish.
                finished = true
                transactionDisposable?.dispose()
                view.setShadowVisible(false)
                // showLoading followed at once by hideLoading leaves the loading view hidden.
                view.showLoading()
                view.hideLoading()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)

                // Only a null state or UNCREATED_ORDER relabels the button. For other states the
                // label stays as it was.
                when(orderState) {
                    null,
                    FundsFillingPresenter.OrderState.UNCREATED_ORDER -> {
                        view.setCardsClickable(true)
                        val bnt_text = context.getString(R.string.transfer_confirmed_bnt_text)
                        view.setActionButtonText(bnt_text)
                    }
                    else -> {
                        view.setCardsClickable(false)
                    }
                }
                notifyReplenishSuccess()
            }

            // Final failures end polling and unlock the form through onTransactionError with no
            // Throwable, so nothing is logged.
            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> {

                transactionDisposable?.dispose()
                onTransactionError(null)
            }
            else -> {
            }
        }
    }

    /**
     * Переход на страницу подтверждения транзакции, если путь подтверждения задан
     */
    private fun handleConfirmationPath(transaction: CashlessTransaction) {
        val confirmationPath = transaction.confirmationPath

        // Starting PaymentAuthActivity needs a non-empty path and an Activity context. Otherwise
        // no polling starts, and the controls stay as payWithToken or payWithGooglePay left them.
        if (confirmationPath != null && confirmationPath.isNotEmpty() && context is AppCompatActivity) {
            // The path is handed over through the PaymentManager singleton before the activity
            // starts.
            PaymentManager.getInstance().setConfirmationPath(confirmationPath)

            PaymentAuthActivity.start(context as Activity)
            // WAITING_CONFIRM is ignored by the polling, which ends once the confirmed payment
            // has succeeded or failed.
            pollTransaction(transaction = transaction)
        }
    }

    /**
     * Unlocks the controls set by payWithToken and payWithGooglePay and hides the cards. A null e
     * means a status caused the failure, not an exception.
     */
    private fun onTransactionError(e: Throwable?) {

        view.setShadowVisible(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        view.hideCards()
        if (e != null) {
            loggingProvider.logCaughtError(e)
        }
    }

    /**
     * SUCCESS finishes the payment, and FAILED, CANCELLED and UNKNOWN unlock the form.
     * WAITING_CONFIRM opens the confirmation page and polls, and any other status starts polling.
     */
    private fun handleTransactionStatus(transaction: BaseTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                // This branch and the last two need a CashlessTransaction. Any other
                // BaseTransaction type throws ClassCastException at the cast.
                onCashlessSuccess(transaction = transaction as CashlessTransaction)
            }

            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> {
                onTransactionError(null)
            }

            BaseTransaction.Status.WAITING_CONFIRM -> {
                handleConfirmationPath(transaction = transaction as CashlessTransaction)
            }

            else -> {
                pollTransaction(transaction = transaction as CashlessTransaction)
            }
        }
    }

    /**
     * Отображение диалога добавления карты
     */
    private fun showAddCardDialog() {

        // The dialog is shown through supportFragmentManager, so nothing appears without an
        // AppCompatActivity context.
        if(context is AppCompatActivity) {
            val dialog = AddCardPromptDialog()
            dialog.setCancelable(false)
            dialog.setListener(object : AddCardPromptDialog.Listener {
                override fun onDismissed() {
                    // Sets the wait view back to true after addCard set it to false.
                    view.setWaitVisible(true)
                }

                override fun onAccepted() {
                    if (listener != null) {
                        listener?.onAddCardRequested()
                    }
                }

            })
            dialog.show(context.supportFragmentManager, null)
        }
    }

    /*
     * FundsFillingPresenter
     */

    /**
     * Привязка view к presenter
     */
    override fun attachView(view: FundsFillingMvpView) {
        // Must come before init or any other method, since they all use the lateinit view.
        this.view = view
    }

    /**
     * Привязка коллбеков
     * Устанавливает обратные вызовы в контроллер
     */
    override fun setViewCallbacks(listener: FundsFillingPresenter.ViewCallbacks) {
        this.listener = listener
    }

    /**
     * Инициализация представления
     * Устанавливает начальное состояние UI и настраивает обработчики
     */
    override fun init() {
        // Creates the watcher, so the field is checked only after init.
        setupAmountInput()

        val btnText = context.getString(R.string.add_funds_bnt_title)

        view.apply {
            setActionButtonText(btnText)
            setItemClickListener(create_close_listener())
            currentValueEditText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) create_submit_action()()
                // Returning false also leaves the Done action to the editor's default handling.
                false
            }
            // The payment error's OK only closes it.
            showConfirmation {}

            setActionButtonEnabled(false) // по умолчанию кнопка недоступна
        }
    }

    /**
     * Аналитика экрана
     */
    override fun getNavigator(): Analytics = analyticsProvider

    /**
     * Обновление списка платежных методов
     */
    override fun reload() {
        view.setPaymentItems(
            create_payment_listener(),
            true,
            is_gpay_enabled(),
            can_add_card(),
            is_tips_allowed(),
            get_payment_methods(),
            get_currency()
        )

    }

    /**
     * Добавление карты с перезагрузкой списка карт
     */
    override fun onReturnedFromAddCard() {
        fetchCardSingle()
    }

    /**
     * Загрузка информации о клиенте с показом индикатора загрузки
     */
    override fun loadPaymentData() {
        // Passes true here. The load handlers pass false once the result arrives.
        view.setInputEnabled(true)
        loadCards()
    }

    /**
     * Показ сообщения об ошибке
     */
    override fun showEmptyPaymentData() {
        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show()
    }

    /**
     * Освобождение ресурсов
     * Отменяет все текущие операции и запросы
     */
    override fun detachView() {

        // Once the composite is disposed it cannot be reused: loads or payments started after
        // detachView are cancelled as soon as they are added.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        view.clearPaymentItems()
    }

    /**
     * Получение внешнего платежного токена
     * Обрабатывает получение внешнего платежного токена (например, от Google Pay)
     * @param token Платежный токен
     */
    override fun submitPayment(token: String) {

        this.token = token
        // An empty token is still stored but starts no payment.
        if (token.isNotEmpty())
        {
            // Pays the amount last parsed by the watcher, using gpayCardInfo from applyGpayCard.
            payWithGooglePay(token = token, amount = amount )
        }
    }

    /**
     * Установка информации для Google Pay
     * @param gpayCardInfo Информация о карте для Google Pay
     */
    override fun applyGpayCard(gpayCardInfo: PaymentOptions.GpayCardInfo?) {
        this.gpayCardInfo = gpayCardInfo
    }

    /**
     * Установка состояния заказа
     * @param orderState Состояние заказа
     */
    override fun setOrderState(orderState: FundsFillingPresenter.OrderState?) {
        this.orderState = orderState
    }

    /**
     * Получение менеджера платежей
     * @return Менеджер платежей для взаимодействия с платежным провайдером
     */
    override fun getPaymentState(): PaymentManager = paymentProvider

    private fun getPaymentStateOf(): Boolean {
        return get_payment_state()
    }

    private fun get_separator(): String {

        return NumberUtils.getDecimalSeparator()

    }

    // Начало работы с формой пополнения
    override fun start() {
        analyticsProvider.logEvent("on_replenish_enter", Bundle())
    }

    companion object {

        /**
         * A failed add-card request only leaves its error in the log; CardErrorHandler returns the
         * card in its place.
         */
        @JvmStatic
        fun onCardErrorFallback(card: CardForGate, e: Throwable) {
            // Logs through the AppLogger singleton, so no presenter instance is needed. @JvmStatic
            // exposes it as a static method to Java.
            AppLogger.getInstance().logCaughtError(e)
        }
    }

    fun injectDependencies() {

        // Fills loggingProvider, clientInfoProvider and analyticsProvider from the fragment
        // component. It is called from the init block, and decimalPlaces relies on loggingProvider
        // being set by then.
        TaxophoneApplication.getInjector()
            .mainActivityComponent()
            .fragmentComponent()
            .inject(this)

    }
}
