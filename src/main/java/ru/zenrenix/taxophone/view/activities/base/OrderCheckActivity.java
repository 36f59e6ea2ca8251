/*
 * Runs a fixed chain of pre-order checks before an order is created, each backed by a dialog. The
 * first failing check shows its dialog, unless that dialog is already added, and reports false
 * through the stored ResultCallback. When the user answers, a listener method sets that check's
 * skip flag and reruns validateOrderCreation with the same callback, so the chain picks up where
 * it stopped. Dialogs exist only between onStart and onStop; while they are null, the checks that
 * need them are passed over. The chain runs only between onResume and onPause.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.address.OrderEvent;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.fragments.dialogs.BonusHintDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CashlessOfferDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CrewsNotFoundDialog;
import ru.zenrenix.taxophone.fragments.dialogs.EmptyAddressesDialog;
import ru.zenrenix.taxophone.fragments.dialogs.EmptyEntranceDialog;
import ru.zenrenix.taxophone.fragments.dialogs.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.fragments.dialogs.NotInRadiusDialog;
import ru.zenrenix.taxophone.fragments.dialogs.PhoneToDialDialog;
import ru.zenrenix.taxophone.fragments.dialogs.StrictAddressesDialog;
import ru.zenrenix.taxophone.fragments.dialogs.TimezoneWarningDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.view.activities.TaxiActivity;

public abstract class OrderCheckActivity extends TaxiActivity
        implements NonStrictAddressesDialog.NonStrictAddressesDialogListener,
                BonusHintDialog.BonusHintDialogListener,
                CashlessOfferDialog.CashlessOfferDialogListener,
                PhoneToDialDialog.PhoneToDialDialogListener,
                TimezoneWarningDialog.TimezoneWarningDialogListener,
                StrictAddressesDialog.StrictAddressesDialogListener,
                CrewsNotFoundDialog.CrewsNotFoundDialogListener,
                NotInRadiusDialog.NotInRadiusDialogListener,
                EmptyEntranceDialog.EmptyEntranceDialogListener {
    /**
     * canProceed is true only when every check in validateOrderCreation passes, or when
     * checkEmptyAddresses finds a non-empty departure.
     */
    public interface ResultCallback {
        void onResult(boolean canProceed);
    }

    /**
     * Stored so the dialog answer methods can rerun the chain and report to the same receiver;
     * checkEmptyAddresses also replaces it.
     */
    private ResultCallback callback;
    /**
     * Set after super.onResume and cleared before super.onPause; validateOrderCreation does
     * nothing while it is false.
     */
    private boolean resumed;

    // Set once the user has answered the matching dialog, so that check is skipped on the next run.
    private boolean nonStrictCheckSkipped;
    private boolean bonusHintSkipped;
    private boolean cashlessOfferSkipped;
    private boolean timezoneWarningSkipped;
    private boolean crewsNotFoundSkipped;

    /**
     * Null outside onStart..onStop. Each check tests its dialog for null, so a null dialog makes
     * that check pass silently.
     */
    private BonusHintDialog bonusHintDialog;
    private NonStrictAddressesDialog nonStrictAddressesDialog;
    private StrictAddressesDialog strictAddressesDialog;
    private NotInRadiusDialog notInRadiusDialog;
    private CashlessOfferDialog cashlessOfferDialog;
    private PhoneToDialDialog phoneToDialDialog;
    private TimezoneWarningDialog timezoneWarningDialog;
    private CrewsNotFoundDialog crewsNotFoundDialog;
    private EmptyEntranceDialog emptyEntranceDialog;

    /**
     * Called from onStop, so checks that rely on a dialog are passed over until onStart builds new
     * ones.
     */
    private void clearDialogs() {
        bonusHintDialog = null;
        nonStrictAddressesDialog = null;
        strictAddressesDialog = null;
        notInRadiusDialog = null;
        crewsNotFoundDialog = null;
        cashlessOfferDialog = null;
        phoneToDialDialog = null;
        timezoneWarningDialog = null;
        emptyEntranceDialog = null;
    }

    /**
     * Fresh instances are made on each onStart, each with this activity as listener. Only the
     * non-strict dialog is made cancelable; the phone dialog keeps the DialogFragment default.
     */
    private void createDialogs() {
        bonusHintDialog = new BonusHintDialog();
        bonusHintDialog.setListener(this);
        bonusHintDialog.setCancelable(false);

        nonStrictAddressesDialog = new NonStrictAddressesDialog();
        nonStrictAddressesDialog.setListener(this);
        nonStrictAddressesDialog.setCancelable(true);

        strictAddressesDialog = new StrictAddressesDialog();
        strictAddressesDialog.setListener(this);
        strictAddressesDialog.setCancelable(false);

        notInRadiusDialog = new NotInRadiusDialog();
        notInRadiusDialog.setListener(this);
        notInRadiusDialog.setCancelable(false);

        crewsNotFoundDialog = new CrewsNotFoundDialog();
        crewsNotFoundDialog.setListener(this);
        crewsNotFoundDialog.setCancelable(false);

        cashlessOfferDialog = new CashlessOfferDialog();
        cashlessOfferDialog.setListener(this);
        cashlessOfferDialog.setCancelable(false);

        phoneToDialDialog = new PhoneToDialDialog();
        phoneToDialDialog.setListener(this);

        timezoneWarningDialog = new TimezoneWarningDialog();
        timezoneWarningDialog.setListener(this);
        timezoneWarningDialog.setCancelable(false);

        emptyEntranceDialog = new EmptyEntranceDialog();
        emptyEntranceDialog.setListener(this);
        emptyEntranceDialog.setCancelable(false);
    }

    /**
     * Clears every remembered answer so the next order attempt asks each question again.
     */
    private void resetSkipFlags() {
        this.nonStrictCheckSkipped = false;
        this.bonusHintSkipped = false;
        this.cashlessOfferSkipped = false;
        this.timezoneWarningSkipped = false;
        this.crewsNotFoundSkipped = false;
    }

    /**
     * Drops the creation request on the current draft; does nothing when there is no draft.
     */
    private void clearCurrentOrder() {
        OrderModel order = OrderManager.getInstance().getDraft();
        if (order != null)
            order.setCreationRequest(null);
    }

    // Runs the pre-order checks in turn; the first failing one shows its dialog and reports false.
    protected void validateOrderCreation(ResultCallback callback) {
        // A call made while paused returns without calling the callback and without storing it, so
        // the caller gets no result at all.
        if(!resumed)
            return;

        this.callback = callback;
        OrderManager om = OrderManager.getInstance();

        OrderModel draft = om.getDraft();

        // For example, with a maximum of 3 and 3 pending orders, this fails. Editing is ended,
        // flags are reset and the draft's creation request is dropped.
        if (om.getPendingOrderCount() >= om.getMaxOrdersCount()) {
            om.setEditing(false);
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();

            resetSkipFlags();

            callback.onResult(false);
            clearCurrentOrder();
            return;
        }

        // Same handling as the limit check, except that the draft is cleared before the callback
        // runs rather than after.
        if (ServerClock.getInstance().isOrderInPast()) {
            om.setEditing(false);
            Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();

            resetSkipFlags();

            clearCurrentOrder();
            callback.onResult(false);
            return;
        }

        // No skip flag here, so this repeats on every run until validateOrder passes. isShown
        // keeps it from reopening a visible dialog; isAdded avoids a second show, but false is
        // still reported.
        if ((!om.validateOrder()) && (strictAddressesDialog != null) && (!strictAddressesDialog.isShown())) {
            if (!strictAddressesDialog.isAdded())
                strictAddressesDialog.show(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            callback.onResult(false);
            return;
        }

        // Once the user declines this dialog, nonStrictCheckSkipped lets later runs go past it
        // even while isStopsValid is still false.
        if ((!om.isStopsValid()) && (nonStrictAddressesDialog != null) && (!nonStrictAddressesDialog.isShown()) && (!nonStrictCheckSkipped)) {
            if(!nonStrictAddressesDialog.isAdded())
                nonStrictAddressesDialog.show(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            callback.onResult(false);
            return;
        }

        // Has no skip flag; it fires on every run while both OrderManager conditions hold and the
        // dialog is not shown.
        if ((om.isPromoEnabled()) && (om.hasValidDeparture()) && (emptyEntranceDialog != null) && (!emptyEntranceDialog.isShown())) {
            if (!emptyEntranceDialog.isAdded())
                emptyEntranceDialog.show(getSupportFragmentManager(), "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
            callback.onResult(false);
            return;
        }

        // Editing is ended only when the dialog is newly shown, but the draft's creation request
        // is dropped on every failing run.
        if ((!MapSettings.getInstance().isWithinRadiusOfOrder()) && (notInRadiusDialog != null) && (!notInRadiusDialog.isShown())) {
            if (!notInRadiusDialog.isAdded()) {
                om.setEditing(false);
                notInRadiusDialog.show(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
            }

            clearCurrentOrder();
            callback.onResult(false);
            return;
        }

        // All three PaymentManager conditions must hold. The answer comes back through
        // onCashlessConfirmed or onCashlessDeclined.
        if ((PaymentManager.getInstance().hasActiveRouteForTip()) && (!PaymentManager.getInstance().isEntityOrderActive()) &&
                (PaymentManager.getInstance().isNotCalcMode()) &&
                (cashlessOfferDialog != null) && (!cashlessOfferDialog.isShown()) && (!cashlessOfferSkipped)) {
            if (!cashlessOfferDialog.isAdded())
                cashlessOfferDialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");

            callback.onResult(false);
            return;
        }

        // Runs after the cashless offer, so declining that offer (which forces cash only) can lead
        // straight into this hint.
        if ((PaymentManager.getInstance().canPayWithCash()) && (bonusHintDialog != null) && (!bonusHintSkipped) && (!bonusHintDialog.isShown())) {
            if (!bonusHintDialog.isAdded())
                bonusHintDialog.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");

            callback.onResult(false);
            return;
        }

        // Only for drafts that are not online and use the default tariff. A null crew list passes;
        // only a known empty list fails.
        if ((draft != null) && (!draft.isOnline())) {
            if (om.isDefaultTariffSet()) {
                if ((CrewRepository.getInstance().getAvailableCrews() != null) &&
                        (CrewRepository.getInstance().getAvailableCrews().isEmpty()) &&
                        (!crewsNotFoundSkipped) && (crewsNotFoundDialog != null) &&
                        (!crewsNotFoundDialog.isShown())) {
                    // Editing ends and the draft is cleared only when the dialog is newly shown,
                    // not on reruns while it is still added.
                    if (!crewsNotFoundDialog.isAdded()) {
                        om.setEditing(false);
                        crewsNotFoundDialog.show(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");

                        clearCurrentOrder();
                    }

                    callback.onResult(false);
                    return;
                }
            }
        }

        // An empty or null phone passes; only a non-empty phone that AuthManager rejects fails.
        String phone = om.getPhone();
        if ((!TextUtils.isEmpty(phone)) && (!AuthManager.getInstance().isValidPhone(phone)) &&
                (phoneToDialDialog != null) && (!phoneToDialDialog.isShown())) {
            if (!phoneToDialDialog.isAdded()) {
                om.setEditing(false);
                phoneToDialDialog.show(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");

                clearCurrentOrder();
            }

            callback.onResult(false);
            return;
        }

        // Only online drafts are compared, using the server clock's timezone against the draft's.
        if ((draft != null) && (!timezoneWarningSkipped) && (draft.isOnline()) &&
                (!ServerClock.getInstance().getTimezone().equals(draft.getTimezone())) &&
                (timezoneWarningDialog != null) && (!timezoneWarningDialog.isShown())) {
            if (!timezoneWarningDialog.isAdded())
                timezoneWarningDialog.show(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
            callback.onResult(false);
            return;
        }

        // Flags are cleared only on full success, so the next order starts with every question
        // unanswered.
        resetSkipFlags();
        callback.onResult(true);
    }

    /**
     * Dismisses only dialogs that are both added and resumed; any others are left as they are.
     */
    protected void dismissDialogs() {
        if ((bonusHintDialog != null) && (bonusHintDialog.isAdded()) && (bonusHintDialog.isResumed()))
            bonusHintDialog.dismiss();

        if ((nonStrictAddressesDialog != null) && (nonStrictAddressesDialog.isAdded()) && (nonStrictAddressesDialog.isResumed()))
            nonStrictAddressesDialog.dismiss();

        if ((strictAddressesDialog != null) && (strictAddressesDialog.isAdded()) && (strictAddressesDialog.isResumed()))
            strictAddressesDialog.dismiss();

        if ((notInRadiusDialog != null) && (notInRadiusDialog.isAdded()) && (notInRadiusDialog.isResumed()))
            notInRadiusDialog.dismiss();

        if ((crewsNotFoundDialog != null) && (crewsNotFoundDialog.isAdded()) && (crewsNotFoundDialog.isResumed()))
            crewsNotFoundDialog.dismiss();

        if ((cashlessOfferDialog != null) && (cashlessOfferDialog.isAdded()) && (cashlessOfferDialog.isResumed()))
            cashlessOfferDialog.dismiss();

        if ((phoneToDialDialog != null) && (phoneToDialDialog.isAdded()) && (phoneToDialDialog.isResumed()))
            phoneToDialDialog.dismiss();

        if ((timezoneWarningDialog != null) && (timezoneWarningDialog.isAdded()) && (timezoneWarningDialog.isResumed())) {
            timezoneWarningDialog.dismiss();
        }

        if ((emptyEntranceDialog != null) && (emptyEntranceDialog.isAdded()) && (emptyEntranceDialog.isResumed()))
            emptyEntranceDialog.dismiss();
    }

    @Override
    public void onCashlessConfirmed() {
        // When isNotCalcMode is true, the answer is remembered, the payment type is reset and the
        // chain reruns. Otherwise the flags are reset and no result is reported.
        if (PaymentManager.getInstance().isNotCalcMode()) {
            cashlessOfferSkipped = true;
            PaymentManager.getInstance().getOptions().resetPaymentType();
            validateOrderCreation(callback);
        } else {
            resetSkipFlags();
        }
    }

    /**
     * Forces cash-only payment, then reruns; with cashlessOfferSkipped set, the chain moves on to
     * the bonus check.
     */
    @Override
    public void onCashlessDeclined() {
        cashlessOfferSkipped = true;
        PaymentManager.getInstance().getOptions().setCashOnly();
        validateOrderCreation(callback);
    }

    /**
     * These dialog lifecycle notifications are ignored; the chain resumes only through the answer
     * methods below.
     */
    @Override
    public void onDialogClosed() {
    }

    @Override
    public void onDialogCancelled() { }

    @Override
    public void onDialogHidden() { }

    @Override
    public void onDialogDismissed() { }

    /**
     * Hook for subclasses; the only call shown comes from onOrderChecksCancelled.
     */
    protected void onOrderChecksPassed() {
        // NOP
    }

    /**
     * Cancelling routes to the same hook as passing; the chain is not rerun and the callback is
     * not called.
     */
    @Override
    public void onOrderChecksCancelled() {
        onOrderChecksPassed();
    }

    /**
     * Reruns with the non-strict check skipped, so the chain continues with the checks after it.
     */
    @Override
    public void onNonStrictAddressesDeclined() {
        nonStrictCheckSkipped = true;
        validateOrderCreation(callback);
    }

    /**
     * Turns bonus payment off before rerunning, so the order goes ahead without bonuses.
     */
    @Override
    public void onBonusDeclined() {
        bonusHintSkipped = true;
        PaymentManager.getInstance().getOptions().setBonusEnabled(false);
        validateOrderCreation(callback);
    }

    /**
     * Without bonus info nothing happens: no flag is set, no rerun takes place and the callback
     * hears nothing more.
     */
    @Override
    public void onBonusAccepted() {
        BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        if (bonusInfo != null) {
            bonusHintSkipped = true;
            PaymentManager.getInstance().getOptions().setBonusEnabled(true);
            // The whole bonus balance from the account is set as the amount to use.
            PaymentManager.getInstance().getOptions().setBonusAmount(bonusInfo.getAmount());
            validateOrderCreation(callback);
        }
    }

    /**
     * Lets the order go on with no available crews; the flag holds until the next reset.
     */
    @Override
    public void onCrewsNotFoundConfirmed() {
        crewsNotFoundSkipped = true;
        validateOrderCreation(callback);
    }

    /**
     * Accepts the timezone mismatch; the chain then reaches its success branch unless an earlier
     * check fails.
     */
    @Override
    public void onTimezoneConfirmed() {
        timezoneWarningSkipped = true;
        validateOrderCreation(callback);
    }

    @Override
    public void onOrderUpdated(OrderEvent event) {
    }

    /**
     * resumed is cleared before super.onPause, so no check can start during the rest of the pause.
     */
    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Dialogs are rebuilt on every start, so a chain rerun after a stop uses new instances.
     */
    @Override
    protected void onStart() {
        super.onStart();
        createDialogs();
    }

    /**
     * References are dropped before super.onStop; dialogs already shown are not dismissed here.
     */
    @Override
    protected void onStop() {
        clearDialogs();
        super.onStop();
    }

    /**
     * Runs outside the resumed gate and the main chain. A present, non-empty departure resets the
     * skip flags and reports true; otherwise a new EmptyAddressesDialog is shown on every call and
     * false is reported.
     */
    protected void checkEmptyAddresses(ResultCallback callback) {
        this.callback = callback;

        boolean handled;

        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        if ((departure != null) && (!departure.isEmptyAddress())) {
            resetSkipFlags();
            handled = true;
        } else {
            new EmptyAddressesDialog().show(getSupportFragmentManager(), "EMPTY_ADDRESSES_DIALOG_TAG");
            handled = false;
        }

        callback.onResult(handled);
    }
}
