/*
 * Builds a scrollable list of ways to pay (referral/promo, bonus, entity and individual cashless,
 * cash, Google Pay, saved cards, an add-card row) and marks the one currently chosen in
 * PaymentManager's PaymentOptions. On attach it hooks scroll reporting, subscribes to card-state
 * updates and, after a short timer, loads cards behind a cancelable progress dialog; either
 * outcome rebuilds every row through fillContainer. A tap writes the new choice into
 * PaymentOptions, then applyPaymentOptions rebinds the rows and tells the Listener. Adding and
 * deleting cards run as PaymentManager streams whose subscriptions sit in a shared
 * CompositeDisposable that is cleared on detach. Scroll state reaches the Listener only while the
 * view is marked active.
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.fragments.dialogs.AddCardPromptDialog;
import ru.zenrenix.taxophone.ui.dialogs.DeleteCardDialog;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.main_menu.ActionCardView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreen;

/**
 * Implements DeleteCardDialog.Listener so the delete confirmation dialog can call
 * onCardDeleteConfirmed on this view, which then acts on pendingCard.
 */
public class PaymentOptionsListView extends BaseViewContainerLayout implements DeleteCardDialog.Listener {
    /**
     * Built once in init. It is shown while cards load, and any dismissal runs
     * onProgressDismissed, which disposes a card load that is still waiting.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the add, delete, gate and card-load subscriptions. clear() on detach disposes them but
     * leaves the container usable, so the next attach can add new ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Also held in disposables; the separate reference lets a cancel of the progress dialog
     * dispose just the card load and leave the other subscriptions running.
     */
    private Disposable cardsLoadDisposable;
    /**
     * Not added to disposables, so it has its own teardown in disposeStateSubscription, called on
     * detach.
     */
    private Disposable stateDisposable;

    /**
     * Placeholder row with a spinner, shown while a card is being added or deleted;
     * removeCardViews takes it out again.
     */
    private PaymentOptionView loadingView;
    /**
     * Null until addAddCardView runs, and stays null when card payment is off or the account is
     * cashless only; setAddCardEnabled checks for that.
     */
    private PaymentOptionView addCardView;
    private LinearLayout container;

    private NestedScrollView scroller;

    /**
     * One fixed instance, so the listener removed on detach is the same object that
     * setupScrollListener added.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::onScrollChanged;

    /**
     * Parallel to cards: the row at index i shows cards.get(i), because loadCards adds one row per
     * card in list order, and bindCardViews depends on that.
     */
    private final List<PaymentOptionView> cardViews = new ArrayList<>();
    private List<PaymentCard> cards = new ArrayList<>();

    private PaymentOptionView cashView;
    private PaymentOptionView googlePayView;
    private ActionCardView bonusView;
    private ActionCardView referralView;
    private CashlessItemView cashlessView;
    private CashlessItemView individualView;

    private Listener listener;

    /**
     * Gates onScrollChanged; scroll state goes to the listener only while this is true.
     */
    private boolean active;
    /**
     * Chooses which rows appear. The referral row only shows on MAIN_SCREEN, and the bonus row
     * follows separate rules for the main and finish-order screens.
     */
    private OrderScreen screen = OrderScreen.MAIN_SCREEN;

    /**
     * Re-entry guard for loadCards; it is true only while card rows are being rebuilt.
     */
    private boolean refreshing;
    /**
     * While false, updateLoadingProgress puts spinners on the visible balance rows during
     * fillContainer; updateProgressStates and setUserDataLoadComplete set it.
     */
    private boolean userDataLoaded;

    /**
     * Selection key read in init, before the user changes anything; isOptionsChanged compares the
     * current key with it.
     */
    private String savedOptionsKey;

    /**
     * The card whose deletion the dialog is asking about. It is set just before the dialog opens
     * and read when the user confirms.
     */
    private PaymentCard pendingCard;

    /**
     * Used when the view is inflated from a layout; init builds the child views at once, before
     * the view is attached.
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset on every attach, so the balance rows show spinners again until amounts are
        // reported as loaded.
        userDataLoaded = false;
        setupScrollListener();
        subscribeState();
        // Runs after the state subscription is in place, so a card-state update during the load
        // still re-enables the add-card row.
        loadCardsWithTimeout();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes the add, delete, gate and load subscriptions before the dialog is dismissed, so
        // their callbacks no longer rebuild a detached view.
        disposables.clear();

        dismissProgressDialog();

        // Reads the card count from PaymentManager rather than from cardViews, so analytics gets
        // the count even if the rows were never built.
        List<PaymentCard> currentCards = PaymentManager.getInstance().getCards();

        Analytics.getInstance().trackCardsCount(currentCards.size());

        // The state subscription lives outside disposables, so it must be disposed here on its
        // own.
        disposeStateSubscription();

        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);

        // Calls onScrollChanged through setActive, but with active now false nothing is sent to
        // the listener.
        setActive(false);
        super.onDetachedFromWindow();
    }

    /**
     * Made active, the list reports its scroll state at once, so the panel passes a drag to a list
     * that has not scrolled yet.
     */
    public void setActive(boolean value) {
        active = value;
        onScrollChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only records the flag; it takes effect at the next fillContainer, through
     * updateLoadingProgress.
     */
    public void setUserDataLoadComplete(boolean loadComplete) {
        userDataLoaded = loadComplete;
    }

    /**
     * Must be set before fillContainer, because the add methods read screen to decide which rows
     * to build.
     */
    public void setViewState(OrderScreen viewState) {
        screen = viewState;
    }

    /**
     * Ends the loading state that showLoadingAmounts started: the bonus spinner stops and its
     * value is written, then the cashless and individual amounts are filled in.
     */
    public void refreshAmounts() {
        hideBonusLoading();
        updateProgressStates();
    }

    /**
     * Puts spinners on the amount fields while balances are fetched; refreshAmounts later clears
     * them.
     */
    public void showLoadingAmounts() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        // Only when no bonus has been applied: for example, amount 0.0 with not all bonuses used
        // gets a spinner, while amount 150.0 leaves the row as it is.
        if (bonusView != null && options != null && !options.isAllBonusesUsed() && options.getBonusAmount() == 0.0) {
            bonusView.setValue(null);
            bonusView.setValueProgress(true);
        }

        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();

        if (cashlessView != null && bonusInfo != null && bonusInfo.isBalanceAvailable()) {
            // The cashless amount is cleared even when the row is hidden, but the spinner only
            // appears on a visible row; the individual row keeps its old amount.
            cashlessView.setAmount(null);

            if (cashlessView.getVisibility() == View.VISIBLE) {
                cashlessView.setProgress(true);
            }
        }
        if (individualView != null && bonusInfo != null && bonusInfo.isBalanceAvailable()) {
            if (individualView.getVisibility() == View.VISIBLE) {
                individualView.setProgress(true);
            }
        }
    }

    /**
     * Runs from the constructor, so PaymentManager must already return non-null PaymentOptions
     * here, or reading the selection key fails.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.layout_payment_options_list_view, this, true);

        container = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);

        // Baseline for isOptionsChanged, taken before any tap in this list can change the
        // selection.
        savedOptionsKey = PaymentManager.getInstance().getPaymentOptions().getSelectionKey();

        Analytics.getInstance().trackPaymentOptionsOpened();

        // createProgressDialog returns early if a dialog already exists, so this builds at most
        // one per view.
        createProgressDialog();
    }

    private void setupScrollListener() {
        scroller
            .getViewTreeObserver()
            .addOnScrollChangedListener(
                scrollChangedListener
            );
    }

    /**
     * canScrollVertically(1) checks downward and -1 checks upward, measured on the
     * NestedScrollView and not on this layout.
     */
    private void onScrollChanged() {
        boolean canScrollDown = scroller.canScrollVertically(1);
        boolean canScrollUp = scroller.canScrollVertically(-1);

        if (listener != null && active) {
            // When the list can't scroll at all, it is reported as able to scroll down
            listener.onScrollStateChanged(
                canScrollDown || canScrollUp ? canScrollDown : true,
                canScrollUp
            );
        }
    }

    /**
     * Rebuilds every row from scratch. The order of the add calls below is the order on screen:
     * referral, bonus, entity, individual, cash, Google Pay, cards or the loading row, then
     * add-card.
     */
    @Override
    public void fillContainer() {
        // Clears rows that may not be rebuilt this time, so hasPaymentOptions and the bind methods
        // don't see rows from the previous pass.
        container.removeAllViews();
        cardViews.clear();
        cashView = null;
        googlePayView = null;

        addReferralView();
        addBonusView();
        addCashlessView();
        addIndividualView();
        addCashView();
        addGpayView();
        // Comes before addAddCardView, so card rows, or the loading row, sit above the add-card
        // row.
        loadCardSection();
        addAddCardView();

        // The bind methods need the rows that the add calls above have just created; they check
        // for null where a row may have been skipped.
        updateViews();
        // Runs after updateViews, because it checks row visibility, and bindCashlessViews only
        // sets that in updateViews.
        updateLoadingProgress();

        // Lets a parent PaymentOptionsMenuView reload its own payment summary after the list
        // changes.
        refreshParentMenu();
        setupChildViews(this);
    }

    /**
     * The rows were replaced, so the list is measured and drawn again.
     */
    private void setupChildViews(ViewGroup parent) {
        parent.requestLayout();
        parent.invalidate();
    }

    /**
     * A true result rebuilds the list and confirms the new card, a false one only rebuilds it, and
     * an error goes to onAddCardError. The work runs on io and the result comes back on the main
     * thread.
     */
    private void getAddingCardUpdates() {
        Disposable disposable = PaymentManager.getInstance()
            .getAddingCardUpdates()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onAddCardResult,
                this::onAddCardError
            );
        disposables.add(disposable);
    }

    /**
     * Any value from the deleting stream counts as success and goes to onDeleteSuccess through
     * onParentPaymentChanged; an error goes to onDeleteCardError.
     */
    private void getDeletingCardUpdates() {
        Disposable disposable = PaymentManager.getInstance()
            .getDeletingCardUpdates()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onParentPaymentChanged,
                this::onDeleteCardError
            );
        disposables.add(disposable);
    }

    /**
     * The boolean from the stream is ignored; the card list is read again from PaymentManager
     * instead.
     */
    private void onParentPaymentChanged(Boolean cards) throws Exception {
        onDeleteSuccess();
    }

    /**
     * Disposes and clears the reference only when a live load exists; a finished load stays
     * referenced until the next loadCardsWithTimeout replaces it.
     */
    private void disposeCardsLoad() {
        Disposable disposable = cardsLoadDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            cardsLoadDisposable.dispose();
            cardsLoadDisposable = null;
        }
    }

    /**
     * Disposes any existing subscription, live or not, and drops the reference so the next attach
     * can subscribe again.
     */
    private void disposeStateSubscription() {
        Disposable disposable = stateDisposable;
        if (disposable != null) {
            stateDisposable.dispose();
            stateDisposable = null;
        }
    }

    /**
     * Switches the add-card row between normal and greyed icons, title style and clickability.
     * onAddCardClick disables it, and dismissing the prompt, an error, a card-state update or an
     * unauthorised request re-enable it.
     */
    private void setAddCardEnabled(boolean enabled) {
        PaymentOptionView addCard = addCardView;
        // Returns when the row was never built, which happens when card payment is off or the
        // account is cashless only.
        if (addCard == null) {
            return;
        }

        addCardView.setTitle(R.string.select_payment_options_add_card);

        if (enabled) {
            addCardView.setPaymentIcon(
                BitmapUtils.getIcon(R.drawable.ic_add_card),
                false,
                false
            );

            addCardView.setActiveTitle(true);

            addCardView.setCheckIcon(
                BitmapUtils.getCheckIcon(R.drawable.ic_add_bank_card)
            );

            addCardView.setClickable(true);
        } else {
            addCardView.setPaymentIcon(
                BitmapUtils.getTintedIcon(R.drawable.ic_add_card, R.color.icon_disabled_color),
                false,
                false
            );

            addCardView.setActiveTitle(false);

            addCardView.setCheckIcon(
                BitmapUtils.getTintedCheckIcon(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color)
            );

            addCardView.setClickable(false);
        }
    }

    /**
     * Asks PaymentManager for a card gate. The result picks between the agreement prompt and
     * opening the add-card screen in onGateResult, and an error is handled in onGateError.
     */
    private void requestGateTransaction() {
        CardForGate currentCard = new CardForGate("", "", "", "");

        Disposable disposable = PaymentManager.getInstance()
            .requestCardGate(currentCard)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onGateResult,
                this::onGateError
            );

        disposables.add(disposable);
    }

    /**
     * For CardForGate, it opens add-card when no agreement is needed and shows the prompt
     * otherwise. For PaymentCard, it shows the prompt only when an agreement is needed. Any other
     * result does nothing.
     */
    private void onGateResult(PaymentMethod method) throws Exception {
        if (method instanceof CardForGate) {
            if (!PaymentManager.getInstance().isCardAgreementRequired()) {
                if (listener != null) {
                    listener.openAddCard();
                }

                return;
            }
        } else if (method instanceof PaymentCard) {
            if (!PaymentManager.getInstance().isCardAgreementRequired()) {
                return;
            }
        } else {
            return;
        }

        showAddCardPrompt();
    }

    /**
     * On failure it makes the same choice as a CardForGate result, the prompt or opening add-card,
     * so the user can still go on; then it logs the error.
     */
    private void onGateError(Throwable throwable) throws Exception {
        if (PaymentManager.getInstance().isCardAgreementRequired()) {
            showAddCardPrompt();
        } else {
            if (listener != null) {
                listener.openAddCard();
            }
        }

        AppLogger.getInstance().logCaughtError(throwable);
    }

    private void showAddCardPrompt() {
        AddCardPromptDialog dialog = new AddCardPromptDialog();
        // Not cancelable, so the user must answer through the listener. Declining re-enables the
        // add-card row; accepting opens the add-card screen.
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        // The cast needs the view's context to be a FragmentActivity; any other context throws
        // ClassCastException here.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    /**
     * Always rebuilds the whole list. On false, the rebuilt add-card row comes back enabled from
     * addAddCardView, but no toast or analytics event follows.
     */
    private void onAddCardResult(boolean result) {
        fillContainer();

        if (result) {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();

            setAddCardEnabled(true);
            Analytics.getInstance().logEvent("on_card_add", new Bundle());
            Analytics.getInstance().trackCardAdded();
        }
    }

    /**
     * Only card rows are rebuilt here, not the whole list, and the add-card row is turned back on
     * so the user can retry.
     */
    private void onAddCardError(Throwable throwable) {
        loadCards();

        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();

        AppLogger.getInstance().logCaughtError(throwable);

        setAddCardEnabled(true);
    }

    /**
     * Removing a card may remove the current selection, so the choice falls back to cash before
     * applyPaymentOptions rebinds the rows and notifies the listener.
     */
    private void onDeleteSuccess() {
        loadCards();

        PaymentManager.getInstance().getPaymentOptions().selectCash();

        applyPaymentOptions();

        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Card rows are rebuilt from PaymentManager's current list, which takes the loading row out
     * again.
     */
    private void onDeleteCardError(Throwable throwable) {
        loadCards();

        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();

        AppLogger.getInstance().logCaughtError(throwable);
    }

    /**
     * The loaded list is ignored. fillContainer reaches loadCards, which reads the cards from
     * PaymentManager.
     */
    private void onCardsLoaded(List<?> cards) throws Exception {
        dismissProgressDialog();
        fillContainer();
    }

    /**
     * The list is still rebuilt so that other options appear, then the add-card row is hidden,
     * because cards could not be loaded.
     */
    private void onCardsLoadError(Throwable throwable) throws Exception {
        dismissProgressDialog();

        AppLogger.getInstance().logCaughtError(throwable);

        fillContainer();

        if (addCardView != null
            && addCardView.getVisibility() == View.VISIBLE) {
            addCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts scrollToBottom 500 ms later on the scroller; it does nothing when the layout has no
     * scroller.
     */
    private void scheduleScroll() {
        if (scroller == null) {
            return;
        }

        scroller.postDelayed(this::scrollToBottom, 500);
    }

    private void scrollToBottom() {
        if (scroller != null) {
            scroller.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * A maximum of 0 means no limit. With a limit of 5, a count of 4 disables the row and goes on,
     * while a count of 5 only shows the limit toast.
     */
    private void onAddCardClick(PaymentManager manager, View view) {
        int maxCards = manager.getMaxCardsCount();

        if (maxCards == 0
            || manager.getCardsCount() < maxCards) {
            setAddCardEnabled(false);

            onAddCardRequested();
        } else {
            Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the card before the dialog opens, because onCardDeleteConfirmed receives no argument
     * and reads pendingCard.
     */
    private void onRemoveCardClick(PaymentCard card, View view) {
        pendingCard = card;

        DeleteCardDialog dialog = new DeleteCardDialog();
        dialog.setListener(this);
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    @Override
    public void onCardDeleteConfirmed() {
        PaymentManager.getInstance().deleteCard(pendingCard);

        showLoadingCards();
        getDeletingCardUpdates();
    }

    /**
     * Decides what the card section shows. There are no card rows when card payment is off or
     * cashless only, a loading row while an add or delete is under way, and the stored cards
     * otherwise.
     */
    private void loadCardSection() {
        PaymentManager manager = PaymentManager.getInstance();

        if (!manager.isCardPaymentEnabled()
            || manager.isCashlessOnly()) {
            return;
        }

        // The add or delete may have started before this rebuild, so the subscription is made
        // again to catch its result.
        if (manager.isAddingCard()) {
            showLoadingCards();
            getAddingCardUpdates();
        } else if (manager.isDeletingCard()) {
            showLoadingCards();
            getDeletingCardUpdates();
        } else {
            loadCards();
        }
    }

    /**
     * Returns when either list is empty, so a rebuild with no cards never touches rows; otherwise
     * it relies on both lists having the same length.
     */
    private void bindCardViews() {
        if (cards.size() == 0 || cardViews.size() == 0) {
            return;
        }

        for (int i = 0; i < cards.size(); i++) {
            bindCardView(cards.get(i), cardViews.get(i));
        }
    }

    /**
     * The icon is Visa, else MasterCard, else a generic card. The selected card gets full colour,
     * the active radio icon and alpha 1.0; others are tinted, get the empty radio and drop to
     * 0.35.
     */
    private void bindCardView(PaymentCard card, PaymentOptionView cardView) {
        boolean cardSelected = PaymentManager.getInstance().getPaymentOptions().isCardSelected(card.getId());

        Drawable drawable;

        if (card.isVisa()) {
            drawable = cardSelected ?
                getResources().getDrawable(R.drawable.ic_visa) :
                BitmapUtils.getTintedIcon(R.drawable.ic_visa, R.color.icon_disabled_color);
        } else if (!card.isMasterCard()) {
            drawable = cardSelected ?
                BitmapUtils.getIcon(R.drawable.ic_bank_card) :
                BitmapUtils.getTintedIcon(R.drawable.ic_bank_card, R.color.icon_disabled_color);
        } else {
            drawable = cardSelected ?
                getResources().getDrawable(R.drawable.ic_mastercard) :
                BitmapUtils.getTintedIcon(R.drawable.ic_mastercard, R.color.icon_disabled_color);
        }

        cardView.setPaymentIcon(drawable, false, false);

        cardView.setActiveTitle(cardSelected);

        cardView.setCheckIcon(
            cardSelected ?
                BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty)
        );

        cardView.setAlpha(
            cardSelected ?
                1.0f :
                0.35f
        );
    }

    /**
     * Shows the cashless row for an entity client or the individual row for an individual client,
     * and hides both when there is no client info. The shown row is visible only if cashless is
     * available, and is highlighted when cashless or corporate is selected.
     */
    private void bindCashlessViews() {
        if (isEntityVisible()) {
            individualView.setVisibility(View.GONE);
            individualView.setClickable(false);

            boolean cashlessVisible = PaymentManager.getInstance().isCashlessAvailable();
            boolean cashlessEnabled = PaymentManager.getInstance().getPaymentOptions().isCashlessSelected()
                || PaymentManager.getInstance().getPaymentOptions().isCorporateSelected();

            cashlessView.setVisibility(cashlessVisible ? View.VISIBLE : View.GONE);

            cashlessView.setIcon(
                cashlessEnabled ?
                    BitmapUtils.getIcon(R.drawable.ic_beznal) :
                    BitmapUtils.getTintedIcon(R.drawable.ic_beznal, R.color.icon_disabled_color)
            );

            cashlessView.setActiveTitle(cashlessEnabled);


            cashlessView.setCheckIcon(
                cashlessEnabled ?
                    BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty)
            );

            cashlessView.setAlpha(
                cashlessEnabled ?
                    1.0f :
                    0.35f
            );
        } else if (isIndividualVisible()) {
            cashlessView.setVisibility(View.GONE);
            cashlessView.setClickable(false);

            boolean individualVisible = PaymentManager.getInstance().isCashlessAvailable();
            boolean individualEnabled = PaymentManager.getInstance().getPaymentOptions().isCashlessSelected()
                || PaymentManager.getInstance().getPaymentOptions().isCorporateSelected();

            individualView.setVisibility(individualVisible ? View.VISIBLE : View.GONE);

            individualView.setIcon(
                individualEnabled ?
                    BitmapUtils.getIcon(R.drawable.ic_individual) :
                    BitmapUtils.getTintedIcon(R.drawable.ic_individual, R.color.icon_disabled_color)
            );

            individualView.setActiveTitle(individualEnabled);


            individualView.setCheckIcon(
                individualEnabled ?
                    BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty)
            );

            individualView.setAlpha(
                individualEnabled ?
                    1.0f :
                    0.35f
            );
        } else {
            individualView.setVisibility(View.GONE);
            cashlessView.setVisibility(View.GONE);
        }
    }

    /**
     * Same test as addCashView: when the account is cashless only, cashView was never built, and
     * returning here keeps it from being used as null.
     */
    private void bindCashView() {
        boolean cashVisible = !PaymentManager.getInstance().isCashlessOnly();

        if (!cashVisible) {
            return;
        }

        boolean cashEnabled = PaymentManager.getInstance().getPaymentOptions().isCashSelected();

        cashView.setPaymentIcon(
            cashEnabled ?
                BitmapUtils.getIcon(R.drawable.ic_cash) :
                BitmapUtils.getTintedIcon(R.drawable.ic_cash, R.color.icon_disabled_color),
            false,
            false
        );

        cashView.setActiveTitle(cashEnabled);

        cashView.setCheckIcon(
            cashEnabled ?
                BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty)
        );

        cashView.setAlpha(
            cashEnabled ?
                1.0f :
                0.35f
        );
    }

    /**
     * Card rows are not bound here; bindCardViews runs separately, from loadCards and
     * applyPaymentOptions.
     */
    private void updateViews() {
        bindCashlessViews();
        bindCashView();
        updateGpayView();
    }

    /**
     * Only on MAIN_SCREEN; on other screens the bonus row keeps its spinner and value as they are.
     */
    private void hideBonusLoading() {
        if (bonusView != null && screen == OrderScreen.MAIN_SCREEN) {
            bonusView.setValueProgress(false);
            updateBonusValue();
        }
    }

    /**
     * Whenever the individual row exists, this marks user data as loaded, so later rebuilds stop
     * showing spinners even if the row is hidden.
     */
    private void updateProgressStates() {
        if (cashlessView != null && cashlessView.getVisibility() == View.VISIBLE) {
            cashlessView.setProgress(false);
            updateCashlessAmount();
        }

        if (individualView != null) {
            userDataLoaded = true;

            if (individualView.getVisibility() == View.VISIBLE) {
                individualView.setProgress(false);
                updateIndividualAmount();
            }
        }
    }

    /**
     * Spinners appear only when data is not yet loaded, the screen is MAIN_SCREEN and the client
     * has a balance; hidden rows are skipped.
     */
    private void updateLoadingProgress() {
        BonusInfo rawBonusInfo = AccountHolder.getInstance().getClientInfo();

        if (!userDataLoaded
            && screen == OrderScreen.MAIN_SCREEN
            && rawBonusInfo != null
            && rawBonusInfo.isBalanceAvailable()) {
            if (cashlessView != null && cashlessView.getVisibility() == View.VISIBLE) {
                cashlessView.setProgress(true);
            }

            if (individualView != null && individualView.getVisibility() == View.VISIBLE) {
                individualView.setProgress(true);
            }
        }
    }

    /**
     * Removes the card rows first, then appends the loading row at the end of the container.
     * During fillContainer that is above the add-card row; after a rebuild it lands below it.
     */
    private void showLoadingCards() {
        removeCardViews();

        loadingView = new PaymentOptionView(getContext());

        loadingView.setPaymentIcon(
            BitmapUtils.getTintedIcon(R.drawable.ic_bank_card, R.color.icon_disabled_color),
            false,
            false
        );

        loadingView.setTitle(R.string.select_payment_options_updating_cards);

        loadingView.setActiveTitle(false);

        loadingView.setCardProgress(true);
        loadingView.setRemoveCardImageVisibility(false);

        container.addView(loadingView);
    }

    /**
     * Built only when referrals are on and on MAIN_SCREEN. When bonuses are off, there is no bonus
     * row below, so this row takes the small bottom margin itself.
     */
    private void addReferralView() {
        if (!AppConfig.getInstance().isReferralEnabled() || screen != OrderScreen.MAIN_SCREEN) {
            return;
        }

        referralView = new ActionCardView(getContext());

        updateReferralTitle();
        updateReferralSubtitle();

        referralView.setVisibility(View.VISIBLE);

        referralView.setIcon(
            BitmapUtils.getTintedIcon(R.drawable.icon_referral_code, R.color.accent)
        );

        referralView.setIconPadding(R.dimen.smallest_margin);
        referralView.setLinkIcon(BitmapUtils.getTintedIcon(R.drawable.ic_attrs_more, R.color.accent));
        referralView.setClickListener(this::onCodesClick);

        container.addView(referralView);

        if (!PaymentManager.getInstance().isBonusEnabled()) {
            // Read after addView, which gives the child LinearLayout params, so the margin can be
            // changed in place.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) referralView.getLayoutParams();

            if (params != null) {
                params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                referralView.setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * The bonus row appears when there is client info and one of these holds: bonuses are on and
     * the screen is MAIN_SCREEN; bonuses are on, the screen is FINISH_ORDER_SCREEN and both
     * finish-order bonus checks pass; or a bonus program exists.
     */
    private void addBonusView() {
        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions options = manager.getPaymentOptions();

        boolean hasBonus = bonusInfo != null
            && (
            (manager.isBonusEnabled() && screen == OrderScreen.MAIN_SCREEN)
                || (manager.isBonusEnabled() && (screen == OrderScreen.FINISH_ORDER_SCREEN) && manager.isBonusAllowedOnFinish() && manager.isBonusPaymentAllowed())
                || manager.hasBonusProgram());

        if (!hasBonus) {
            return;
        }


        bonusView = new ActionCardView(getContext());

        bonusView.setTitle(R.string.select_payment_options_bonus);
        bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);

        bonusView.setVisibility(View.VISIBLE);

        bonusView.setIcon(BitmapUtils.getTintedIcon(R.drawable.ic_bonus, R.color.accent));
        bonusView.setIconPadding(R.dimen.smallest_margin);

        bonusView.setLinkIcon(
            BitmapUtils.getTintedIcon(R.drawable.ic_attrs_more, R.color.accent)
        );

        // Counts as used when all bonuses are used or the amount is at least 1. Amount 3.0 counts
        // as used; amount 0.5 passes the first check but not the int cast, so it shows the unused
        // subtitle.
        boolean bonusUsed = options != null
            && (options.isAllBonusesUsed() || options.getBonusAmount() > 0)
            && ((int) options.getBonusAmount() > 0 || options.isAllBonusesUsed());

        if (bonusUsed) {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
            bonusView.setSubtitleTypeFaceBold(true);
        } else {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusView.setSubtitleTypeFaceBold(false);
        }

        bonusView.setClickListener(this::onBonusClick);

        container.addView(bonusView);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bonusView.getLayoutParams();

        // Always sets a small bottom margin, and adds a top margin when the referral row sits
        // above it, using the same test as addReferralView.
        if (params != null) {
            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

            if (AppConfig.getInstance().isReferralEnabled()
                && screen == OrderScreen.MAIN_SCREEN) {
                params.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
            }

            bonusView.setLayoutParams(params);
            requestLayout();
        }
    }

    /**
     * Built only when the account is not cashless only. Its icon and check mark come later from
     * bindCashView.
     */
    private void addCashView() {
        boolean cashVisible = !PaymentManager.getInstance().isCashlessOnly();

        if (!cashVisible) {
            return;
        }

        cashView = new PaymentOptionView(getContext());

        cashView.setTitle(R.string.select_payment_options_cash);
        cashView.setClickListener(this::onCashClick);

        container.addView(cashView);

        cashView.setRemoveCardImageVisibility(false);
    }

    /**
     * Always built. bindCashlessViews later decides, from the client type, whether it is shown.
     */
    private void addCashlessView() {
        cashlessView = new CashlessItemView(getContext());

        AccountHolder holder = AccountHolder.getInstance();
        BonusInfo bonusInfo = holder.getClientInfo();

        cashlessView.setTitle(R.string.activity_balance_item_client_type_entity);

        if (holder.isLoggedIn()
            && bonusInfo != null) {
            cashlessView.setSubTitle(bonusInfo.getClientName());
        }

        cashlessView.setClickListener(this::onEntityClick);

        container.addView(cashlessView);

        String comment = getCashLessComment();

        // The balance comment is shown only when there is text and the client's balance is
        // available; otherwise it is cleared.
        if (!comment.isEmpty() && bonusInfo != null && bonusInfo.isBalanceAvailable()) {
            cashlessView.setComment(comment);
        } else {
            cashlessView.setComment(null);
        }
    }

    /**
     * Always built, like the cashless row, with an extra add-funds action that forwards to the
     * listener.
     */
    private void addIndividualView() {
        individualView = new CashlessItemView(getContext());

        AccountHolder holder = AccountHolder.getInstance();
        BonusInfo bonusInfo = holder.getClientInfo();

        individualView.setTitle(R.string.activity_balance_item_client_type_individual);

        if (holder.isLoggedIn()
            && bonusInfo != null) {
            individualView.setSubTitle(bonusInfo.getClientName());
        }

        individualView.setClickListener(this::onIndividualClick);
        individualView.setAddFundsClickListener(this::onAddFundsClick);

        container.addView(individualView);

        String comment = getCashLessComment();

        if (!comment.isEmpty() && bonusInfo != null && bonusInfo.isBalanceAvailable()) {
            individualView.setComment(comment);
        } else {
            individualView.setComment(null);
        }

        // On the finish-order screen the amount is filled in at once instead of waiting for
        // refreshAmounts.
        if (screen == OrderScreen.FINISH_ORDER_SCREEN) {
            updateIndividualAmount();
        }
    }

    /**
     * Uses the same test as loadCardSection, so the add-card row appears only where a card section
     * can exist.
     */
    private void addAddCardView() {
        PaymentManager manager = PaymentManager.getInstance();

        if (!manager.isCardPaymentEnabled() || manager.isCashlessOnly()) {
            return;
        }

        // Starts enabled. It is created on every rebuild, so a rebuild also clears a disabled
        // state left from an earlier add.
        addCardView = new PaymentOptionView(getContext());

        setAddCardEnabled(true);
        addCardView.setClickListener(view -> onAddCardClick(manager, view));
        addCardView.setRemoveCardImageVisibility(false);
        addCardView.applySelectableBackground();

        container.addView(addCardView);
    }

    /**
     * Built only when Google Pay is both supported and enabled; updateGpayView sets its icons and
     * alpha afterwards.
     */
    private void addGpayView() {
        boolean gpayVisible = PaymentManager.getInstance().isGooglePaySupported()
            && PaymentManager.getInstance().isGooglePayEnabled();

        if (!gpayVisible) {
            return;
        }

        googlePayView = new PaymentOptionView(getContext());

        googlePayView.setTitle("Google Pay");
        googlePayView.setRemoveCardImageVisibility(false);
        googlePayView.setClickListener(this::onGpayClick);

        container.addView(googlePayView);

        boolean gpayEnabled = PaymentManager.getInstance().getPaymentOptions().isGooglePaySelected();
        googlePayView.setActiveTitle(gpayEnabled);
    }

    /**
     * The commission comment appears unless the text is empty or exactly "0". For example, "1.5"
     * and "0.0" are shown, while "0" is not.
     */
    private void addPaymentCardView(PaymentCard card) {
        PaymentOptionView cardView = new PaymentOptionView(getContext());

        cardView.setClickListener(view -> onCardClick(card, view));
        cardView.setRemoveCardClickListener(view -> onRemoveCardClick(card, view));
        cardView.setTitle(card.getTitle());

        String commission = PaymentManager.getInstance().getCardCommission();

        if (!TextUtils.isEmpty(commission)
            && !commission.equals("0")) {
            cardView.setComment(getContext().getString(R.string.select_payment_options_card_commission, commission));
        }

        cardView.setRemoveCardImageVisibility(true);

        // Added to cardViews in the same order as the cards list, which bindCardViews needs.
        cardViews.add(cardView);

        container.addView(cardView);
    }

    /**
     * Rebuilds the card rows at once from PaymentManager's current list. A call made during a
     * rebuild returns at once, because refreshing is still true.
     */
    private void loadCards() {
        // Skips a rebuild while one is already running
        if (refreshing) {
            return;
        }

        refreshing = true;

        cards = PaymentManager.getInstance().getCards();

        removeCardViews();

        for (PaymentCard card : cards) {
            addPaymentCardView(card);
        }

        bindCardViews();

        refreshing = false;
    }

    /**
     * Skipped when Google Pay is enabled, card payment is off or the user is not authorised.
     * Otherwise it shows the dialog, waits getTimeOut() ms, then runs loadCards(false) off the
     * main thread.
     */
    private void loadCardsWithTimeout() {
        PaymentManager manager = PaymentManager.getInstance();

        if (manager.isGooglePayEnabled()
            || !manager.isCardPaymentEnabled()
            || !AuthManager.getInstance().isAuthorized()) {
            return;
        }

        showProgressDialog();

        cardsLoadDisposable = Completable
            .timer(getTimeOut(), TimeUnit.MILLISECONDS)
            .andThen(manager.loadCards(false))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onCardsLoaded,
                this::onCardsLoadError
            );

        // Held in both places: disposables clears it on detach, and the field lets a dialog cancel
        // dispose it alone.
        disposables.add(cardsLoadDisposable);
    }

    /**
     * Waits 2000 ms when the view sits in FinishOrderActivity and 1000 ms anywhere else.
     */
    private long getTimeOut() {
        Context context = getContext();

        return context instanceof FinishOrderActivity ?
            2000 :
            1000;
    }

    /**
     * Without authorisation it shows a toast and re-enables the add-card row that onAddCardClick
     * disabled, because no gate request will follow.
     */
    private void onAddCardRequested() {
        if (!AuthManager.getInstance().isAuthorized()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            setAddCardEnabled(true);

            return;
        }

        requestGateTransaction();
    }

    private void createProgressDialog() {
        if (progressDialog != null) {
            return;
        }

        progressDialog = new ProgressDialog(getContext());

        progressDialog.setMessage(
            getResources().getString(R.string.payment_option_cards_load_msg)
        );

        // Cancelable, so back or an outside tap ends the wait. The dismiss listener then disposes
        // the pending load, and no rebuild follows.
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(this::onProgressDismissed);
    }

    /**
     * The isShowing check makes the inner dismiss do nothing here. Disposing after a load has
     * finished has no effect, because disposeCardsLoad skips disposed loads.
     */
    private void onProgressDismissed(DialogInterface dialog) {
        dismissProgressDialog();
        disposeCardsLoad();
    }

    private void showProgressDialog() {
        if (progressDialog != null
            && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null
            && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Also removes the loading row, if any, so card rows and the placeholder never show together.
     */
    private void removeCardViews() {
        container.removeView(loadingView);

        for (View view : cardViews) {
            container.removeView(view);
        }

        cardViews.clear();
    }

    /**
     * With bonus info, a balance, a logged-in user and bonuses not all used, it shows the
     * formatted balance, or the no-bonus subtitle when the balance is 0 or less. Otherwise it
     * clears the value.
     */
    private void updateBonusValue() {
        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();

        if (bonusInfo == null) {
            return;
        }

        ActionCardView view;

        if (bonusView != null && bonusInfo.isBalanceAvailable()) {
            boolean bonusIsUsed = AccountHolder.getInstance().isLoggedIn();

            if (bonusIsUsed) {
                PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

                if (options != null && options.isAllBonusesUsed()) {
                    view = bonusView;
                } else {
                    // For example, a balance of 250.0 is written with the format from
                    // PaymentManager, while 0.0 clears the value and switches the subtitle.
                    double amount = PaymentManager.getInstance().getBonusBalance();

                    if (amount > 0) {
                        bonusView.setValue(
                            String.format(PaymentManager.getInstance().getBonusFormat(), amount)
                        );
                    } else {
                        bonusView.setValue(null);
                        bonusView.setSubtitle(R.string.no_bonus_str);
                    }

                    return;
                }
            } else {
                view = bonusView;
            }
        } else {
            if (bonusView == null) {
                return;
            }

            view = bonusView;
        }

        view.setValue(null);
    }

    /**
     * Title order: an active promo code, then a referral code, then an unexpired promo code, all
     * upper-cased, and the default promo title otherwise.
     */
    private void updateReferralTitle() {
       if (referralView == null) {
           return;
       }

       AppConfig config = AppConfig.getInstance();

       if (config.isPromoCodeActive()) {
           referralView.setTitle(config.getPromoCode().toUpperCase());
       } else if (config.hasReferralCode()) {
           referralView.setTitle(config.getReferralCode().toUpperCase());
       } else if (config.hasPromoCode() && !config.isPromoCodeExpired()) {
           referralView.setTitle(config.getPromoCode().toUpperCase());
       } else {
           referralView.setTitle(R.string.link_to_payment_option_promo_title);
       }
    }

    private void updateReferralSubtitle() {
        if (referralView == null) {
            return;
        }

        AppConfig config = AppConfig.getInstance();

        String paymentReferralId = config.getPromoId();
        // The user can still enter a code when there is no promo code, it has expired or its id is
        // empty.
        boolean canEnter = !config.hasPromoCode() || config.isPromoCodeExpired() || TextUtils.isEmpty(paymentReferralId);

        // Shows the used subtitle in bold when no code can be entered or a referral code exists;
        // otherwise it shows the plain prompt.
        boolean promoUsed = !canEnter || config.hasReferralCode();

        if (promoUsed) {
            referralView.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
            referralView.setSubtitleTypeFaceBold(true);
        } else {
            referralView.setSubtitle(R.string.menu_payment_item_subtitle);
            referralView.setSubtitleTypeFaceBold(false);
        }
    }

    /**
     * Skipped when Google Pay is unsupported or its row was not built. When inactive, the icon is
     * tinted on a white background and the row drops to 0.35 alpha.
     */
    private void updateGpayView() {
        if (!PaymentManager.getInstance().isGooglePaySupported() || googlePayView == null) {
            return;
        }

        boolean isActive = PaymentManager.getInstance().getPaymentOptions().isGooglePaySelected();

        googlePayView.setActiveTitle(isActive);

        googlePayView.setCheckIcon(
            isActive ?
                BitmapUtils.getCheckIcon(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty)
        );

        googlePayView.setPaymentIcon(
            isActive ?
                ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) :
                BitmapUtils.getTintedIconWithBackground(
                    R.drawable.ic_google_pay_mark_800_gray,
                    R.color.icon_disabled_color,
                    Color.parseColor("#FFFFFF")
                ),
            true,
            false
        );

        googlePayView.setAlpha(
            isActive ?
                1.0f :
                0.35f
        );
    }

    /**
     * Only for entity clients. It uses the price format when currency format is on, or a plain
     * amount inside the funds template otherwise, and clears the amount when no balance is
     * available.
     */
    private void updateCashlessAmount() {
        if (cashlessView == null) {
            return;
        }

        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();

        if (bonusInfo == null || !bonusInfo.isEntity()) {
            return;
        }

        String amount;

        if (bonusInfo.isBalanceAvailable()) {
            if (OrderManager.getInstance().useCurrencyFormat()) {
                amount = PaymentManager.getInstance().formatPrice(
                    bonusInfo.getBalance()
                );
                cashlessView.setAmount(amount);
            } else {
                amount = PaymentManager.getInstance().formatAmount(
                    bonusInfo.getBalance()
                );
                String template = getResources().getString(R.string.funds_filling_screen_amount_title);
                cashlessView.setAmount(String.format(template, amount));
            }
        } else {
            cashlessView.setAmount(null);
        }
    }

    /**
     * Builds up to two parts: the available balance, when there is text and it is shown, and the
     * minimum limit on a new line. With no client info it returns an empty string.
     */
    private String getCashLessComment() {
        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();

        if (bonusInfo == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        PaymentManager manager = PaymentManager.getInstance();
        String amount = manager.getCashlessBalanceText();

        if (!TextUtils.isEmpty(amount) && bonusInfo.isAvailableBalanceShown()) {
            String comment;

            // With currency format on, the line uses the raw cashless balance formatted as a price
            // instead of the balance text from PaymentManager.
            if (OrderManager.getInstance().useCurrencyFormat()) {
                String rawAmount = manager.formatPrice(
                    manager.getCashlessBalance()
                );
                comment = getContext().getString(R.string.activity_balance_cashless_available, rawAmount);
            } else {
                comment = getContext().getString(R.string.activity_balance_cashless_available, amount);
            }
            result.append(comment);
        }

        if (bonusInfo.isMinLimitShown()) {
            // The limit line is formatted first and added only if it yields text; currency format
            // then swaps in a price-formatted limit.
            String amountLimitStr = String.format(
                manager.getCashlessLimitFormat(),
                bonusInfo.getMinLimit()
            );

            if (!TextUtils.isEmpty(amountLimitStr)) {
                result.append("\n");

                String comment;

                if (OrderManager.getInstance().useCurrencyFormat()) {
                    String rawAmount = manager.formatPrice(
                        manager.getCashlessMinLimit()
                    );
                    comment = getContext().getString(R.string.activity_balance_cashless_min_limit, rawAmount);
                } else {
                    comment = getContext().getString(R.string.activity_balance_cashless_min_limit, amountLimitStr);
                }
                result.append(comment);
            }
        }

        return result.toString();
    }

    /**
     * Same rules as updateCashlessAmount, but only for individual clients and their row.
     */
    private void updateIndividualAmount() {
        if (individualView == null) {
            return;
        }

        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();

        if (bonusInfo == null || !bonusInfo.isIndividual()) {
            return;
        }

        String amount;

        if (bonusInfo.isBalanceAvailable()) {
            if (OrderManager.getInstance().useCurrencyFormat()) {
                amount = PaymentManager.getInstance().formatPrice(
                    bonusInfo.getBalance()
                );
                individualView.setAmount(amount);
            } else {
                amount = PaymentManager.getInstance().formatAmount(
                    bonusInfo.getBalance()
                );

                String template = getResources().getString(R.string.funds_filling_screen_amount_title);
                individualView.setAmount(String.format(template, amount));
            }
        } else {
            individualView.setAmount(null);
        }
    }

    /** Actions **/

    private void applyPaymentOptions() {
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions options = manager.getPaymentOptions();

        if (!options.hasSelectedOption()) {
            options.selectDefaultOption();
        }

        // An order-level payment change is reported only on the finish-order screen, and only
        // while an order exists.
        if (screen == OrderScreen.FINISH_ORDER_SCREEN
            && manager.hasCurrentOrder()) {
            listener.onOrderPaymentChanged();
        }

        updateViews();
        bindCardViews();
        listener.onPaymentOptionChanged();

        // The option-change event is logged only on the finish-order screen, after the listener
        // has been told.
        if (screen == OrderScreen.FINISH_ORDER_SCREEN) {
            trackOptionChange();
        }
    }

    private void trackOptionChange() {
        Analytics.getInstance().logEvent("on_payment_option_change", new Bundle());
    }

    private void onCardClick(PaymentCard card, View view) {
        PaymentManager.getInstance().getPaymentOptions().selectCard(card.getId());
        applyPaymentOptions();
    }

    private void onCashClick(View view) {
        PaymentManager.getInstance().getPaymentOptions().selectCash();
        applyPaymentOptions();
    }

    /**
     * Entity and individual both select the same cashless option; bindCashlessViews picks which
     * row shows it, from the client type.
     */
    private void onEntityClick(View view) {
        PaymentManager.getInstance().getPaymentOptions().selectCashless();
        applyPaymentOptions();
    }

    private void onIndividualClick(View view) {
        PaymentManager.getInstance().getPaymentOptions().selectCashless();
        applyPaymentOptions();
    }

    private void onAddFundsClick(View view) {
        if (listener != null) {
            listener.openAddFunds();
        }
    }

    /**
     * Google Pay needs authorisation; without it the selection stays unchanged and only a toast
     * appears.
     */
    private void onGpayClick(View view) {
        if (!AuthManager.getInstance().isAuthorized()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            return;
        }

        PaymentManager.getInstance().getPaymentOptions().selectGooglePay();

        Analytics.getInstance().logEvent("on_gpay_select", new Bundle());
        Analytics.getInstance().trackGooglePaySelected();

        applyPaymentOptions();
    }

    private void onBonusClick() {
        if (listener != null) {
            listener.openBonuses();
            Analytics.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    private void onCodesClick() {
        if (listener != null) {
            listener.openPromoCodes();
            Analytics.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    public OrderScreen getViewState() {
        return screen;
    }

    /**
     * Public entry for starting an add from outside: it marks the add in PaymentManager, shows the
     * loading row at the bottom, listens for the result and scrolls down to it.
     */
    public void startAddingCard() {
        PaymentManager.getInstance().startAddingCard();

        showLoadingCards();
        getAddingCardUpdates();

        scheduleScroll();
    }

    /**
     * Some way to pay is on the list: cash, cashless, individual, Google Pay or a card.
     */
    public boolean hasPaymentOptions() {
        return !cardViews.isEmpty()
            || (cashView != null && cashView.getVisibility() == View.VISIBLE)
            || (googlePayView != null && googlePayView.getVisibility() == View.VISIBLE)
            || (cashlessView != null && cashlessView.getVisibility() == View.VISIBLE)
            || (individualView != null && individualView.getVisibility() == View.VISIBLE);
    }

    /**
     * False when there is no client info; otherwise it follows the client's entity flag.
     */
    public boolean isEntityVisible() {
        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();

        if (bonusInfo != null) {
            return bonusInfo.isEntity();
        } else {
            return false;
        }
    }

    public boolean isIndividualVisible() {
        BonusInfo bonusInfo = AccountHolder.getInstance().getClientInfo();

        if (bonusInfo != null) {
            return bonusInfo.isIndividual();
        } else {
            return false;
        }
    }

    /**
     * Reports false when the current key is null, even if the saved key differs.
     */
    public boolean isOptionsChanged() {
        String currentKey = PaymentManager.getInstance().getPaymentOptions().getSelectionKey();

        if (currentKey != null) {
            return !currentKey.equals(savedOptionsKey);
        }

        return false;
    }

    /**
     * Dismissing the prompt gives the add-card row back to the user; accepting opens the add-card
     * screen, and the row stays disabled.
     */
    private AddCardPromptDialog.Listener getCardAgreementDialogListener() {
        return new AddCardPromptDialog.Listener() {
            @Override
            public void onDismissed() {
                setAddCardEnabled(true);
            }

            @Override
            public void onAccepted() {
                if (listener != null) {
                    listener.openAddCard();
                }
            }
        };
    }

    /**
     * No subscribeOn is given, so the stream's own scheduler is used. Each emission re-enables the
     * add-card row on the main thread, and errors are only logged.
     */
    private void subscribeState() {
        stateDisposable = PaymentManager.getInstance()
            .getCardStateUpdates()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onStateChanged,
                throwable -> AppLogger.getInstance().logCaughtError(throwable)
            );
    }

    private void onStateChanged(Boolean value) throws Exception {
        setAddCardEnabled(true);
    }

    /**
     * Callbacks from this list to its host: scroll state, selection changes and requests to open
     * the add-funds, add-card, bonus and promo-code screens.
     */
    public interface Listener {
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
        void onPaymentOptionChanged();
        void onOrderPaymentChanged();
        void openAddFunds();
        void openAddCard();
        void openBonuses();
        void openPromoCodes();
    }

    /**
     * Looks two levels up, so the view must have a parent when fillContainer runs; the reload
     * happens only when the grandparent is a PaymentOptionsMenuView.
     */
    private void refreshParentMenu() {
        ViewParent parent = getParent().getParent();

        if (parent instanceof PaymentOptionsMenuView) {
            ((PaymentOptionsMenuView) parent).loadPaymentOptions();
        }
    }
}
