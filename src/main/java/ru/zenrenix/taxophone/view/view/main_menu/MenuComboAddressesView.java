/*
 * Lets the user pick the departure, arrival or an intermediate stop of a taxi order, writing the
 * choice into the order manager's draft in USUAL mode or into a separately supplied order in
 * ORDER_EDIT mode. One editable input view sits in one of two row containers; in some layouts a
 * non-interactive placeholder fills the other row, and tapping it swaps which address is being
 * edited. fillContainer is the central redraw: it rebuilds the rows, binds the stored addresses,
 * sets button states and shows saved addresses in the list. Once attached, typed text runs through
 * a debounced search pipeline whose results replace the list, and list taps or keyboard submits
 * save an address and call finishAddressSelection. That method notifies the Listener. The flags
 * displayType, workMode, cachedAddresses, addressSelectionPending and addressLoadComplete are
 * shared by these paths and decide how each one behaves.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.order_sync.settings.FeatureFlags;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.core.search.models.AddressRequest;
import ru.zenrenix.taxophone.domain.address.utils.AddressGroups;
import ru.zenrenix.taxophone.domain.address.utils.AddressSource;
import ru.zenrenix.taxophone.domain.address.utils.AddressTextUtils;
import ru.zenrenix.taxophone.domain.address.utils.AddressValidator;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSwapAnimator;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

/**
 * Overrides fillContainer and setFocusable from BaseViewContainerLayout; everything else is wired
 * internally in init and on attach.
 */
public class MenuComboAddressesView extends BaseViewContainerLayout {
    /**
     * Time in milliseconds of the last submit that passed passesClickThrottle; it starts at 0, so
     * the first submit always passes.
     */
    private long lastSubmitTime;
    /**
     * True while a street suggestion from a TAXI_MASTER, LOCAL or GOOGLE source is chosen;
     * searchAddresses then sends a structured city/street request instead of free text.
     */
    private boolean selectionActive;
    /**
     * Set when a list item is tapped; while true, finishAddressSelection does not submit the typed
     * text. Every exit of finishAddressSelection resets it to false.
     */
    private boolean addressSelectionPending;
    /**
     * finishAddressSelection completes only while this is true; onSearchResult clears it when a
     * search starts, and showAddresses, handleSearchError and updateSuggestionList set it again.
     */
    private boolean addressLoadComplete;
    /**
     * Read only by finishAddressSelection: with a busy draft in USUAL mode, true makes a finished
     * departure edit return to tracking as well.
     */
    private boolean returnToTrack;
    /**
     * When false, finishAddressSelection still saves and resets state but calls neither
     * onReturnToTrack nor onSwipeCompleted.
     */
    private boolean canSendFinishViewEvent = true;
    /**
     * Starts at -1, so the first updateBottomMargin pass applies its margin unless the offset
     * itself happens to be -1.
     */
    private int lastScreenOffset = -1;
    /**
     * Full screen height from setScreenHeight, used to work out how much of the screen the visible
     * window frame has lost; it is 0 until set.
     */
    private int screenHeight;

    /**
     * The street suggestion kept for the structured search; it is null when the last tapped street
     * came from another source.
     */
    private Address selectedAddress;
    /**
     * The last structured request; searchAddresses drops it once the normalized text no longer
     * contains the request's search text.
     */
    private AddressRequest addressRequest;

    /**
     * When non-null, the set*Address binders read from this order instead of the draft, and
     * ORDER_EDIT writes go into it.
     */
    private OrderModel updatedOrder;
    private DisplayType displayType = DisplayType.DEPARTURE;
    private WorkMode workMode = WorkMode.USUAL;

    private ViewSwapAnimator transitionHelper;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Cleared (not disposed) on detach, so it can accept new subscriptions on the next attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Non-interactive row shown opposite the input in some layouts; clicking it calls
     * toggleDisplayType.
     */
    private AddressPresentationView placeholderAddressView;
    /**
     * Created as an AddressEditView in findViews; several methods cast it back to that type to
     * reach its loading, focus and event streams.
     */
    private AddressPresentationView addressInputView;
    private ImageButton swapButton;
    private Button addArrivalButton;
    private ImageButton addButton;
    private View addArrivalDivider;
    private FrameLayout departureContainer;
    private FrameLayout arrivalContainer;
    private TextView openMapButton;
    private FrameLayout openMapContainer;
    private RecyclerView addressRecycler;

    private Listener listener;
    /**
     * The Address list that list positions index into. Null means the next tap rebuilds it from
     * the adapter items; a non-null empty list means the last search found nothing, which
     * finishAddressSelection turns into an "unrecognized address" toast.
     */
    private ArrayList<Address> cachedAddresses;
    private AddressAdapter addressAdapter;

    /**
     * Filled by combineSavedAddresses from the second list that loadSavedAddresses passes to it;
     * shown after the recents.
     */
    private List<AddressItem> favoriteAddresses;
    /**
     * Filled by combineSavedAddresses from the first list that loadSavedAddresses passes to it;
     * shown first in the list.
     */
    private List<AddressItem> recentAddresses;

    /**
     * Which address the input edits. STOP is edited in the arrival row and searched as ARRIVAL
     * (see getAddressKind).
     */
    @Keep
    public static enum DisplayType {
        DEPARTURE,
        STOP,
        ARRIVAL;

        private DisplayType() {
        }
    }

    /**
     * USUAL writes to the order manager's draft; ORDER_EDIT writes to updatedOrder and lets
     * fillContainer run even while the view is hidden.
     */
    @Keep
    public static enum WorkMode {
        USUAL,
        ORDER_EDIT;

        private WorkMode() {
        }
    }

    /**
     * Callbacks to the host screen. finishAddressSelection sends onSwipeCompleted or
     * onReturnToTrack when a selection ends; onSearchQuery receives every trimmed text change
     * unless a search is busy.
     */
    public interface Listener {
        void onSwipeCompleted();
        void onReturnToTrack();
        void onBackClick();
        void onAddressChanged();
        void onSearchQuery(AddressSelectionType addressSelectionType, String query);
        void onFavoriteAddRequested();
        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);
    }

    public MenuComboAddressesView(Context context) {
        super(context);
        init();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The order matters: findViews must run first because the click, recycler, scroll and map
     * setups all dereference the fields it assigns.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        findViews();
        setupClickListeners();
        transitionHelper = new ViewSwapAnimator();
        setupRecycler();
        layoutListener = getLayoutListener();
        setupScrollListener();
        setupMapClickListener();
    }

    /**
     * Item clicks arrive as adapter positions in onAddressSelected, which maps them through
     * cachedAddresses.
     */
    private void setupRecycler() {
        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new AddressAdapter();
        addressRecycler.setAdapter(addressAdapter);
        addressAdapter.setOnItemClickListener(this::onAddressSelected);
    }

    /**
     * Runs only when posted by hideControlsIfNeeded, after fillContainer has set the visibilities
     * it overrides.
     */
    private void hideControls() {
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    /**
     * The placeholder and input views are built in code rather than taken from the layout;
     * updateAddressContainers attaches them to the row containers on each redraw.
     */
    private void findViews() {
        departureContainer = findViewById(R.id.departure_address_container);
        arrivalContainer = findViewById(R.id.arrival_address_container);

        swapButton = findViewById(R.id.addresses_swap_icon);
        swapButton.setImageDrawable(BitmapUtils.getStateTintedDrawable(R.drawable.ic_address_swap, R.color.order_history_text_color, R.color.settings_text_color));

        addArrivalButton = findViewById(R.id.add_arrival_address);
        addArrivalButton.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.getDrawable(R.drawable.icon_favorite_inactive),
                null, null, null);

        addButton = findViewById(R.id.addresses_add_icon);
        addButton.setImageDrawable(BitmapUtils.getStateTintedDrawable(R.drawable.icon_add, R.color.accent, R.color.accent_darken));

        openMapContainer = findViewById(R.id.open_map_button_container);
        openMapButton = findViewById(R.id.open_map_button);
        openMapButton.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.getDrawable(R.drawable.ic_address_from_map),
                null, null, null);

        placeholderAddressView = new CompoundSimpleTextView(getContext());
        ((CompoundSimpleTextView) placeholderAddressView).setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        placeholderAddressView.setInteractable(false);

        addressInputView = new AddressEditView(getContext());
        addressInputView.setInteractable(false);

        addressRecycler = findViewById(R.id.address_recycler);
        addArrivalDivider = findViewById(R.id.add_arrival_address_divider);
    }

    /**
     * Decides whether the validators may treat the address as editable: departure always, arrival
     * only with auto calculation on, and STOP or a null type never.
     */
    private boolean isAddressEditable() {
        if (displayType != null) {
            switch (displayType) {
                case DEPARTURE:
                    return true;
                case ARRIVAL:
                    return OrderManager.getInstance().isAutoCalcEnabled();
            }
        }
        return false;
    }

    /**
     * Loads both saved lists on the io scheduler and delivers them on the main thread.
     * combineSavedAddresses stores the lists in fields as a side effect and returns an empty list,
     * which refreshIfRequested ignores. Errors are only logged, and the disposable is kept so that
     * detaching cancels the load.
     */
    private void loadSavedAddresses(boolean shouldRefresh) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        Disposable disposable = Single.zip(
                provider.getValidAddresses(),
                provider.getValidFavorites(),
                this::combineSavedAddresses
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        addresses -> refreshIfRequested(shouldRefresh, addresses),
                        AppLogger.getInstance()::logCaughtError
                );

        disposables.add(disposable);
    }

    /**
     * Ends the current selection and reports whether the view handled it. It does real work only
     * when attached, with a listener and with no search in flight; otherwise it resets the cache
     * and pending flag, hides the keyboard and returns false. Each path, including the early
     * returns, clears cachedAddresses and addressSelectionPending, so the next selection starts
     * fresh.
     */
    public boolean finishAddressSelection() {
        boolean completed = false;
        if (isViewAttached()
                && listener != null
                && addressLoadComplete) {
            OrderManager om = OrderManager.getInstance();
            AddressBeforeCreating beforeAddress;
            switch (displayType) {
                case DEPARTURE:
                    beforeAddress = om.getDeparture();
                    // Route editing off, text typed, no stored departure title and an empty last
                    // search result: this shows the unrecognized-address toast and returns true
                    // without saving anything or notifying the listener.
                    if (!om.isRouteEditingEnabled()
                            && !TextUtils.isEmpty(addressInputView.getAddressTitle())
                            && (beforeAddress == null || TextUtils.isEmpty(beforeAddress.getTitle()))
                            && cachedAddresses != null
                            && cachedAddresses.isEmpty()) {
                        showDepartureUnrecognized();
                        cachedAddresses = null;
                        addressSelectionPending = false;
                        return true;
                    }
                    // An empty field saves an empty departure; saveDepartureAddress may then drop
                    // the first stop or ignore the empty address, depending on the stops and
                    // flags.
                    if (TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                        saveDepartureAddress(new Address(""));
                    } else if (!addressSelectionPending) {
                        if (beforeAddress != null
                                && beforeAddress.getTitle() != null
                                && !beforeAddress.getTitle().equals(addressInputView.getAddressTitle())) {

                            submitTypedAddress();
                        }
                    }
                    break;
                case ARRIVAL:
                case STOP:
                    // The current stop index also covers the arrival. For a negative index the
                    // whole block below is skipped and the method goes straight to the common
                    // completion.
                    int index = om.getCurrentStopIndex();
                    beforeAddress = om.getDraft().getStop(index);
                    if (index >= 0) {
                        // With card payment blocked and auto calculation on, two special cases
                        // apply before normal saving.
                        if (om.isCardPaymentBlocked() && om.isAutoCalcEnabled()) {
                            if (!om.isRouteEditingEnabled()
                                    && !TextUtils.isEmpty(addressInputView.getAddressTitle())
                                    && (beforeAddress == null || TextUtils.isEmpty(beforeAddress.getTitle()))
                                    && cachedAddresses != null
                                    && cachedAddresses.isEmpty()) {
                                // показ оповещения о нераспознанном адресе
                                showArrivalUnrecognized();
                                cachedAddresses = null;
                                addressSelectionPending = false;
                                return true;
                            } else if (!om.isAddressEditingAllowed()
                                    && TextUtils.isEmpty(addressInputView.getAddressTitle())
                                    && beforeAddress != null
                                    && !TextUtils.isEmpty(beforeAddress.getTitle())) {
                                hideKeyboard(addressInputView);
                                completed = false;
                                if (listener != null && canSendFinishViewEvent) {
                                    if (OrderManager.getInstance().isBusyDraft()) {
                                        listener.onReturnToTrack();
                                    } else {
                                        listener.onSwipeCompleted();
                                    }
                                }
                                cachedAddresses = null;
                                addressSelectionPending = false;
                                return completed;
                            }
                        } else if (!om.hasDeparture()
                                && !TextUtils.isEmpty(addressInputView.getAddressTitle())
                                && (beforeAddress == null || TextUtils.isEmpty(beforeAddress.getTitle()))
                                && cachedAddresses != null
                                && cachedAddresses.isEmpty()) {
                            // показ оповещения о нераспознанном адресе
                            showArrivalUnrecognized();
                            cachedAddresses = null;
                            addressSelectionPending = false;
                            return true;
                        }
                        if (!addressSelectionPending) {
                            // Clearing the field removes the stop at this index and sends an empty
                            // query, so the host can reset its search state.
                            if (TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                                om.getDraft().removeStop(index);
                                if (listener != null) {
                                    listener.onSearchQuery(getAddressKind(), "");
                                }
                            } else if (om.isAutoCalcEnabled()) {
                                if (om.isRouteEditingEnabled()
                                        && beforeAddress != null
                                        && beforeAddress.getTitle() != null
                                        && !beforeAddress.getTitle().equals(addressInputView.getAddressTitle())) {
                                    submitTypedAddress();
                                }
                            } else if (om.hasDeparture()
                                    && beforeAddress != null
                                    && beforeAddress.getTitle() != null
                                    && !beforeAddress.getTitle().equals(addressInputView.getAddressTitle())) {
                                submitTypedAddress();
                            }
                        }
                    }
                    break;
            }
            // The common completion for every path that reached the switch: hide the keyboard,
            // report success and tell the listener where to go.
            hideKeyboard(addressInputView);

            completed = true;
            if (listener != null && canSendFinishViewEvent) {
                // For example, a busy draft while editing ARRIVAL in USUAL mode returns to
                // tracking; the same edit in ORDER_EDIT mode sends onSwipeCompleted instead.
                if (OrderManager.getInstance().isBusyDraft() && (returnToTrack || displayType != DisplayType.DEPARTURE) && workMode == WorkMode.USUAL) {
                    listener.onReturnToTrack();
                } else {
                    listener.onSwipeCompleted();
                }
            }
            cachedAddresses = null;
            addressSelectionPending = false;
        } else {
            cachedAddresses = null;
            addressSelectionPending = false;
            hideKeyboard(addressInputView);
        }
        return completed;
    }

    /**
     * Stores the draft's stop index as the selected stop index, which the arrival-side code reads as the
     * index of the stop being edited.
     */
    private void saveStopIndex() {
        OrderModel draftOrder = OrderManager.getInstance().getDraft();
        if (draftOrder != null) {
            int index = draftOrder.getStopIndex();
            OrderManager.getInstance().setSelectedStopIndex(index);
        }
    }

    /**
     * Turns the raw typed text into a stored address when the feature flags allow unmatched input.
     * Departure needs the prev-display flag. Arrival needs either auto calculation plus that flag,
     * or no auto calculation plus the flag for unrecognized optional addresses. STOP saves nothing
     * here.
     */
    private void submitTypedAddress() {
        if (displayType == DisplayType.DEPARTURE) {
            if (TextUtils.isEmpty(addressInputView.getAddressTitle()) || !FeatureFlags.isEnablePrevDisplay()) {
                return;
            }
            saveDepartureAddress(new Address(addressInputView.getAddressTitle()));
        } else if (displayType == DisplayType.ARRIVAL) {
            AddressBeforeCreating destination = null;
            if (OrderManager.getInstance().isAutoCalcEnabled()
                    && FeatureFlags.isEnablePrevDisplay()
                    && !TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                destination = new AddressBeforeCreating();
            } else if (!OrderManager.getInstance().isAutoCalcEnabled()
                    && FeatureFlags.isAllowUnrecognizedOptionalAddresses()
                    && !TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                destination = new AddressBeforeCreating();
            }
            if (destination == null) {
                return;
            }
            destination.setSource("search");
            destination.setAddress(addressInputView.getAddressTitle());
            saveArrivalAddress(destination);
        }
    }

    /**
     * Runs on every trimmed text change before the debounce. Empty text re-enables and cancels the
     * search and stops the spinner; non-empty text disables the search object while typing
     * continues.
     */
    private void updateSearchQuery(String text) {
        AddressSearch addrSearch = AddressSearch.getInstance();
        if (TextUtils.isEmpty(text)) {
            addrSearch.setEnabled(true);
            addrSearch.cancel();
            ((AddressEditView) addressInputView).setLoading(false);
        } else {
            addrSearch.setEnabled(false);
        }

        // The host is not told about the query while the search reports itself busy.
        if (listener != null && !addrSearch.isBusy()) {
            listener.onSearchQuery(getAddressKind(), text);
        }
    }

    /**
     * Saves the departure as a "search" address. An empty address on a draft with more than one
     * stop drops the first stop instead: stops [A, B, C] become [B, C]. Without a draft the stop
     * list is empty, so that case never applies.
     */
    private void saveDepartureAddress(Address address) {
        AddressBeforeCreating beforeAddress = new AddressBeforeCreating(address, "search");
        List<AddressBeforeCreating> stops = null;
        OrderModel draft = OrderManager.getInstance().getDraft();
        if (draft != null) {
            stops = draft.getStops();
        } else {
            stops = new ArrayList();
        }
        if (stops != null && stops.size() > 1 && beforeAddress.isEmptyAddress()) {
            List<AddressBeforeCreating> curStops = stops.subList(1, stops.size());
            if (draft != null) {
                draft.setStops(curStops);
                return;
            }
        }

        // An empty departure is otherwise rejected unless the flag allows empty required
        // addresses.
        if (!FeatureFlags.isAllowEmptyRequiredAddresses() && beforeAddress.isEmptyAddress()) {
            return;
        }

        AddressBeforeCreating current = OrderManager.getInstance().getDeparture();
        // setFirstStop is called only when the address differs from the current departure, which
        // avoids rewriting an unchanged departure.
        boolean equal = current != null && current.equals(beforeAddress);
        if (!equal) {
            OrderManager.getInstance().setFirstStop(beforeAddress);
        }
    }

    /**
     * With auto calculation on, an empty address is rejected unless empty required addresses are
     * allowed; otherwise the address is written to the draft or to updatedOrder, depending on
     * workMode.
     */
    private void saveArrivalAddress(AddressBeforeCreating beforeAddress) {
        if (OrderManager.getInstance().isAutoCalcEnabled()
                && !FeatureFlags.isAllowEmptyRequiredAddresses()
                && beforeAddress.isEmptyAddress()) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            // A selected stop index of -1 is clamped to 0, so in USUAL mode the stop is written at index
            // 0. The price is counted again for the new route.
            int index = Math.max(0, OrderManager.getInstance().getSelectedStopIndex());
            OrderManager.getInstance().getDraft().setStop(beforeAddress, index);
            OrderManager.getInstance().setSelectedArrival(beforeAddress);
            OrderManager.getInstance().refreshDraft();

        } else if (workMode == WorkMode.ORDER_EDIT) {
            // In ORDER_EDIT mode the address goes to updatedOrder's current stop index; with no
            // updatedOrder the call does nothing.
            if (updatedOrder != null) {
                int index = updatedOrder.getCurrentStopIndex();
                updatedOrder.setStop(beforeAddress, index);
            }
        }

    }

    /**
     * Recognizability is always checked; full validation runs only for a non-empty title, so an
     * empty submit passes when it is recognizable. Exceptions end the submit stream in its error
     * handler.
     */
    private boolean isValidSubmittedAddress(Address submitted) throws Exception {
        boolean valid = AddressValidator.isAddressRecognizable(submitted, isAddressEditable());
        if (valid && !submitted.getTitle().isEmpty()) {
            valid = AddressValidator.isAddressValidated(submitted, isAddressEditable(), false);
        }
        return valid;
    }

    /**
     * Lets a submit through only if more than 1000 ms have passed since the last one that passed.
     * Submits at 5000, 5800 and 6100 ms: 5800 is rejected (800 ms), and 6100 passes because
     * lastSubmitTime is still 5000 (1100 ms).
     */
    private boolean passesClickThrottle(Address ss) throws Exception {
        boolean valid = false;
        Date date = new Date();
        long curTime = date.getTime();
        if (curTime - lastSubmitTime > 1000) {
            valid = true;
            lastSubmitTime = curTime;
        }
        return valid;
    }

    /**
     * Swaps departure and arrival in the draft, then animates the two rows and finishes in
     * onSwapAnimationEnd. With stops [A, B, C] the departure becomes C and the arrival A; with a
     * single stop the arrival becomes an empty address. If the stop list was null it is replaced
     * by an empty one and no addresses move, but the animation still runs.
     */
    private void prepareSwap() {
        OrderModel draftOrder = OrderManager.getInstance().getDraft();
        if (draftOrder != null) {
            List<AddressBeforeCreating> labeledStops = draftOrder.getStops();
            if (labeledStops == null) {
                draftOrder.setStops(new ArrayList<AddressBeforeCreating>());
            }
            if (labeledStops != null && !labeledStops.isEmpty()) {
                AddressBeforeCreating beforeAddress = labeledStops.get(0);
                AddressBeforeCreating afterAddress = (labeledStops.size() > 1) ? labeledStops.get(labeledStops.size() - 1) : new AddressBeforeCreating();
                draftOrder.setDeparture(afterAddress);
                draftOrder.setArrival(beforeAddress);
            }
        }

        transitionHelper.animateViewSwap(departureContainer, arrivalContainer,
                this::onSwapAnimationEnd);
    }

    /**
     * Rebuilds both rows for the current display type and mode. Both containers are emptied first
     * because Android refuses to add a view that still has a parent. The card-payment-blocked flag
     * decides whether the second row, the swap button and the add button appear, and the
     * saved-addresses provider is pointed at the matching selection type.
     */
    private void updateAddressContainers() {
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();
        switch (displayType) {
            case DEPARTURE:
                if (workMode == WorkMode.USUAL) {
                    // A busy draft in USUAL mode shows only the departure input, with no second
                    // row and no swap or add controls.
                    if (!OrderManager.getInstance().isBusyDraft()) {
                        departureContainer.addView(addressInputView);
                        if (OrderManager.getInstance().isCardPaymentBlocked()) {
                            arrivalContainer.addView(placeholderAddressView);
                        }

                        departureContainer.setVisibility(View.VISIBLE);
                        swapButton.setVisibility(View.VISIBLE);
                        if (OrderManager.getInstance().isCardPaymentBlocked()) {
                            arrivalContainer.setVisibility(View.VISIBLE);
                            // The add button keeps its space (INVISIBLE) when referrals are off,
                            // so the row layout does not shift.
                            if (OrderManager.getInstance().isReferralEnabled()) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            arrivalContainer.setVisibility(View.GONE);
                            swapButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.GONE);
                        }
                    } else {
                        departureContainer.addView(addressInputView);
                        departureContainer.setVisibility(View.VISIBLE);
                        swapButton.setVisibility(View.GONE);

                        arrivalContainer.setVisibility(View.GONE);
                        swapButton.setVisibility(View.GONE);
                        addButton.setVisibility(View.GONE);
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(addressInputView);
                    departureContainer.setVisibility(View.VISIBLE);
                    swapButton.setVisibility(View.GONE);

                    arrivalContainer.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                }
                SavedAddressesProvider.getInstance().setListener(AddressSelectionType.DEPARTURE);
                break;
            case ARRIVAL:
                if (OrderManager.getInstance().isCardPaymentBlocked()) {
                    if (workMode == WorkMode.USUAL) {
                        if (!OrderManager.getInstance().isBusyDraft()) {
                            departureContainer.addView(placeholderAddressView);
                            arrivalContainer.addView(addressInputView);

                            departureContainer.setVisibility(View.VISIBLE);
                            swapButton.setVisibility(View.VISIBLE);

                            arrivalContainer.setVisibility(View.VISIBLE);
                            if (OrderManager.getInstance().isReferralEnabled()) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            arrivalContainer.addView(addressInputView);
                            arrivalContainer.setVisibility(View.VISIBLE);

                            departureContainer.setVisibility(View.GONE);
                            swapButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.GONE);
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(addressInputView);

                        departureContainer.setVisibility(View.GONE);
                        swapButton.setVisibility(View.GONE);
                        arrivalContainer.setVisibility(View.VISIBLE);
                    }
                    SavedAddressesProvider.getInstance().setListener(AddressSelectionType.ARRIVAL);
                } else {
                    arrivalContainer.setVisibility(VISIBLE);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }
                break;
            // STOP always edits in the arrival row with the departure row hidden, and saved
            // addresses are loaded as ARRIVAL.
            case STOP:
                if (OrderManager.getInstance().isCardPaymentBlocked()) {
                    departureContainer.setVisibility(View.GONE);
                    swapButton.setVisibility(View.GONE);
                    arrivalContainer.setVisibility(View.VISIBLE);
                    arrivalContainer.addView(addressInputView);
                    SavedAddressesProvider.getInstance().setListener(AddressSelectionType.ARRIVAL);
                } else {
                    arrivalContainer.addView(addressInputView);

                    departureContainer.setVisibility(View.GONE);
                    swapButton.setVisibility(View.GONE);
                    SavedAddressesProvider.getInstance().setListener(AddressSelectionType.ARRIVAL);
                }
                break;
        }
    }

    /**
     * The add button is enabled only when the draft already has an arrival.
     */
    private void updateAddButtonState() {
        OrderModel draftOrder = OrderManager.getInstance().getDraft();
        boolean addValidated = draftOrder != null && draftOrder.getArrival() != null;
        setAddButtonEnabled(addValidated);
    }

    private void showAddFavoriteButton() {
        addArrivalButton.setText(R.string.pre_screen_add_favorite);
        addArrivalButton.setVisibility(View.VISIBLE);
        addArrivalDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Swap is enabled only with more than one stop; without a draft the button keeps its current
     * state.
     */
    private void updateSwapButtonState() {
        OrderModel draftOrder = OrderManager.getInstance().getDraft();
        if (draftOrder != null) {
            List<AddressBeforeCreating> labeledStops = draftOrder.getStops();
            boolean swapEnable = labeledStops != null && labeledStops.size() > 1;
            setSwapEnabled(swapEnable);
        }
    }

    /**
     * Shows recents followed by favorites, or hides the list when both are empty. cachedAddresses
     * is reset so that the next tap rebuilds it from these adapter items. In both cases the load
     * counts as complete, so finishAddressSelection may proceed.
     */
    private void updateSuggestionList() {
        boolean hasFavorites = favoriteAddresses != null && !favoriteAddresses.isEmpty();
        boolean hasRecent = recentAddresses != null && !recentAddresses.isEmpty();
        if (hasFavorites || hasRecent) {
            ArrayList<AddressItem> combined = new ArrayList<>();
            if (hasRecent) {
                combined.addAll(recentAddresses);
            }
            if (hasFavorites) {
                combined.addAll(favoriteAddresses);
            }

            addressAdapter.setItems(combined);
            cachedAddresses = null;
            addressRecycler.setVisibility(View.VISIBLE);
            addressAdapter.notifyChanged();

            addArrivalButton.setVisibility(VISIBLE);
            addressLoadComplete = true;
        } else {
            addressAdapter.setItems(new ArrayList<AddressItem>());
            addressRecycler.setVisibility(View.GONE);
            addressLoadComplete = true;
        }
    }

    /**
     * A validated keyboard submit saves the departure or the arrival; for STOP nothing is saved,
     * but the selection is still finished.
     */
    private void handleAddressSubmit(Address validated) throws Exception {
        switch (displayType) {
            case DEPARTURE:
                saveDepartureAddress(validated);
                break;
            case ARRIVAL:
                saveArrivalAddress(new AddressBeforeCreating(validated, "search"));
                break;
        }

        finishAddressSelection();
    }

    /**
     * Runs after the row animation. Address types are swapped and rebound without filling, then
     * both views are filled; only after that are displayType and the provider's selection type
     * flipped, and a full fillContainer redraws the rows.
     */
    private void onSwapAnimationEnd() {
        if (placeholderAddressView != null) {
            placeholderAddressView.swapAddressType();
        }
        if (addressInputView != null) {
            addressInputView.swapAddressType();
        }

        setDepartureAddress(false);
        setArrivalAddress(false);

        if (placeholderAddressView != null) {
            placeholderAddressView.fillContainer();
        }
        if (addressInputView != null) {
            addressInputView.fillContainer();
            addressInputView.refreshAddress();
        }

        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setListener(AddressSelectionType.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setListener(AddressSelectionType.DEPARTURE);
                break;
        }

        fillContainer();
    }

    /**
     * Binds the departure row from updatedOrder when one is set, otherwise from the draft.
     */
    private void setDepartureAddress(boolean fill) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(fill);
        } else {
            setDepartureAddressForUncreatedOrder(fill);
        }
    }

    /**
     * Acts only when the row's first child is an AddressPresentationView. An empty departure is
     * shown as no address, and any selected suggestion is cleared. Without a draft the address is
     * not rebound, but focus is still enabled for the departure type.
     */
    private void setDepartureAddressForUncreatedOrder(boolean fill) {
        if (departureContainer.getChildCount() > 0) {
            View child = departureContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                OrderModel draft = OrderManager.getInstance().getDraft();
                if (draft != null) {
                    AddressBeforeCreating departure = draft.getDeparture();
                    if (departure != null && !departure.isEmptyAddress()) {
                        addressView.setAddress(new AddressItem(departure));
                    } else {
                        addressView.setAddress(null);
                    }
                    addressView.setSelectedAddress(null);
                    if (fill) {
                        addressView.fillContainer();
                    }
                }
                if (displayType == DisplayType.DEPARTURE) {
                    child.setFocusable(true);
                }
            }
        }
    }

    /**
     * Same as the draft version, but reads the departure from updatedOrder.
     */
    private void setDepartureAddressForUpdatedOrder(boolean fill) {
        if (departureContainer.getChildCount() > 0) {
            View child = departureContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                if (updatedOrder != null) {
                    AddressBeforeCreating departure = updatedOrder.getDeparture();
                    if (departure != null && !departure.isEmptyAddress()) {
                        addressView.setAddress(new AddressItem(departure));
                    } else {
                        addressView.setAddress(null);
                    }
                    addressView.setSelectedAddress(null);
                    if (fill) {
                        addressView.fillContainer();
                    }
                }
                if (displayType == DisplayType.DEPARTURE) {
                    child.setFocusable(true);
                }
            }
        }
    }

    private void setArrivalAddress(boolean fill) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(fill);
        } else {
            setArrivalAddressForUncreatedOrder(fill);
        }
    }

    /**
     * While the departure is being edited this row holds the placeholder, labelled as the arrival.
     * The row is focusable for ARRIVAL or STOP even when its child is not an
     * AddressPresentationView, because that check sits outside the instanceof block.
     */
    private void setArrivalAddressForUncreatedOrder(boolean fill) {
        if (arrivalContainer.getChildCount() > 0) {
            View child = arrivalContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                if (displayType == DisplayType.ARRIVAL) {
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else if (displayType == DisplayType.DEPARTURE) {
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                }
                OrderModel draft = OrderManager.getInstance().getDraft();
                if (draft != null) {
                    int index = OrderManager.getInstance().getSelectedStopIndex();
                    AddressBeforeCreating stop;
                    // A selected stop index of -1 selects the arrival. Any other value selects that stop
                    // and passes index + 1 to the view, so index 0 is passed as 1.
                    if (index == -1) {
                        stop = draft.getArrival();
                    } else {
                        stop = draft.getStop(index);
                        addressView.setStopIndex(index + 1);
                    }
                    if (stop != null && !stop.isEmptyAddress()) {
                        addressView.setAddress(new AddressItem(stop));
                    } else {
                        addressView.setAddress(null);
                    }
                    addressView.setSelectedAddress(null);
                    if (fill) {
                        addressView.fillContainer();
                    }
                }
            }
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                child.setFocusable(true);
            }
        }
    }

    /**
     * Reads from updatedOrder's current stop index and labels a DEPARTURE display as NONE. Unlike
     * the draft version it does not set a stop number on the view.
     */
    private void setArrivalAddressForUpdatedOrder(boolean fill) {
        if (arrivalContainer.getChildCount() > 0) {
            View child = arrivalContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                addressView.setAddressType(displayType == DisplayType.ARRIVAL ? AddressPresentationView.AddressType.ARRIVAL
                        : displayType == DisplayType.STOP ? AddressPresentationView.AddressType.STOP
                        : AddressPresentationView.AddressType.NONE);
                if (updatedOrder != null) {
                    int index = updatedOrder.getCurrentStopIndex();
                    AddressBeforeCreating stop;
                    if (index == -1) {
                        stop = updatedOrder.getArrival();
                    } else {
                        stop = updatedOrder.getStop(index);
                    }
                    if (stop != null && !stop.isEmptyAddress()) {
                        addressView.setAddress(new AddressItem(stop));
                    } else {
                        addressView.setAddress(null);
                    }
                    addressView.setSelectedAddress(null);
                    if (fill) {
                        addressView.fillContainer();
                    }
                }
            }
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                child.setFocusable(true);
            }
        }
    }

    public void focusAddressInput() {
        addressInputView.setFocusable(true);
    }

    private void setAddButtonEnabled(boolean enabled) {
        setButtonEnabled(addButton, enabled);
    }

    private void setSwapEnabled(boolean enabled) {
        setButtonEnabled(swapButton, enabled);
    }

    /**
     * Toggles enabled, clickable and focusable together and dims a disabled button to 45% alpha; a
     * null button is ignored.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            button.setAlpha(enabled ? 1f : 0.45f);
        }
    }

    /**
     * Line breaks in the row label are removed and the label is inserted into the
     * unrecognized-address format string.
     */
    private void showDepartureUnrecognized() {
        String addressType = getContext().getString(R.string.departure_address).replace("\n", "").trim();
        String toastMessage = String.format(getContext().getString(R.string.unrecognized_address), addressType);
        showToast(toastMessage);
    }

    private void showArrivalUnrecognized() {
        String addressType = getContext().getString(R.string.arrival_address).replace("\n", "").trim();
        String toastMessage = String.format(getContext().getString(R.string.unrecognized_address), addressType);
        showToast(toastMessage);
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posted to the arrival row's queue so that it runs after fillContainer's visibility changes
     * and overrides them when the map is enabled.
     */
    private void hideControlsIfNeeded() {
        if (AppSettings.getInstance().isMapEnabled()) {
            arrivalContainer.post(this::hideControls);
        }
    }

    /**
     * The open-map container is wired to onBackButtonClick, which sends onBackClick to the
     * listener.
     */
    private void setupClickListeners() {
        openMapContainer.setOnClickListener(this::onBackButtonClick);
        swapButton.setOnClickListener(this::onSwapButtonClick);
        addArrivalButton.setOnClickListener(this::onAddFavoriteClick);
        addButton.setOnClickListener(this::onAddClick);
    }

    private void setupMapClickListener() {
        placeholderAddressView.setOnClickListener(this::onOpenMapClick);
    }

    /**
     * Handles a tap on list position `position`. Building the cache from the adapter items when it
     * is null keeps positions aligned with what is shown. A non-street (or untyped) address is
     * saved and the selection finished. A street is only placed into the field, so the user can go
     * on to add a house number.
     */
    private void onAddressSelected(int position) {
        AddressSearch.getInstance().setInProgress(false);
        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onAddressChanged();
        }
        if (cachedAddresses == null) {
            cachedAddresses = new ArrayList<>();
            cachedAddresses.addAll(toAddresses(addressAdapter.getItems()));
        }
        // Set before the bounds check, so an out-of-range tap still stops finishAddressSelection
        // from submitting the typed text.
        addressSelectionPending = true;
        if (position >= cachedAddresses.size()) {
            return;
        }

        final Address selected = cachedAddresses.get(position);
        if (selected.getType() == null || selected.getType() != Address.Type.STREET) {
            AddressBeforeCreating beforeCreating = new AddressBeforeCreating(selected, "search");
            switch (displayType) {
                case DEPARTURE:
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.setDeparture(beforeCreating);
                            if (listener != null) {
                                listener.onAddressChanged();
                            }
                        }
                    } else {
                        // The draft is written back through setDraft after its departure changes.
                        OrderModel draft = OrderManager.getInstance().getDraft();
                        if (draft != null) {
                            draft.setDeparture(beforeCreating);
                            OrderManager.getInstance().setDraft(draft);
                        }
                        if (listener != null) {
                            listener.onAddressChanged();
                        }
                    }
                    addressInputView.setSelectedAddress(selected);
                    addressInputView.fillContainer();
                    setAddButtonEnabled(true);
                    break;
                case STOP:
                case ARRIVAL:
                    saveArrivalAddress(beforeCreating);
                    addressInputView.setSelectedAddress(selected);
                    addressInputView.fillContainer();
                    if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                        listener.onAddressChanged();
                    }
                    setAddButtonEnabled(true);
                    break;
            }

            // Addresses with details flush the pending analytics events.
            if (beforeCreating.hasDetails()) {
                Analytics.getInstance().flush();
            }

            // A non-empty building name is counted as a favorite selection, anything else as a
            // suggested one.
            if (beforeCreating.getBuildingName() != null
                    && !beforeCreating.getBuildingName().isEmpty()) {
                Analytics.getInstance().logEvent("on_favorite_address_select", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_suggested_address_select", new Bundle());
            }

            finishAddressSelection();
        } else {
            // Only streets from these sources feed the structured search in searchAddresses;
            // streets from other sources clear the selection.
            if (selected.getSource() == AddressSource.Type.TAXI_MASTER
                    || selected.getSource() == AddressSource.Type.LOCAL
                    || selected.getSource() == AddressSource.Type.GOOGLE) {
                selectedAddress = selected;
                selectionActive = true;
            } else {
                selectedAddress = null;
                selectionActive = false;
            }

            selected.setSuggested(true);
            addressInputView.setSelectedAddress(selected);
            addressInputView.fillContainer();

            setAddButtonEnabled(true);
        }

        addressInputView.refreshAddress();
    }

    /**
     * Despite its name, this runs after the debounce and before the search starts. It disables the
     * add button and clears addressLoadComplete so that finishAddressSelection cannot complete
     * mid-search, and it clears the subtitle when the text differs from the stored title.
     */
    private void onSearchResult(String text) throws Exception {
        setAddButtonEnabled(false);
        addressLoadComplete = false;

        AddressSearch.getInstance().setInProgress(false);
        AddressBeforeCreating beforeAddress;
        if (displayType == DisplayType.DEPARTURE) {
            beforeAddress = OrderManager.getInstance().getDeparture();
        } else {
            // For arrival or a stop, the selected stop index is passed straight to getStop,
            // including -1.
            int index = OrderManager.getInstance().getSelectedStopIndex();
            beforeAddress = OrderManager.getInstance().getDraft().getStop(index);
        }

        if (beforeAddress != null
                && beforeAddress.getTitle() != null
                && !beforeAddress.getTitle().equals(text)) {
            addressInputView.setSubtitle("");
        }
    }

    private void showLoadingState(String searchText) throws Exception {
        ((AddressEditView) addressInputView).setLoading(true);
    }

    /**
     * Returns the search for one debounced query. When a street is selected, a structured request
     * is sent: the city comes from the address or is extracted from its comment, the street is the
     * title, and a district is added if one can be read from the text; the city is also shown as
     * the subtitle. Errors become an empty list, so switchMapSingle keeps running.
     */
    private SingleSource<ArrayList<Address>> searchAddresses(String query) throws Exception {
        String searchText = AddressTextUtils.normalizeSearchText(query);
        if (addressRequest != null
                && !searchText.contains(addressRequest.getSearchText())) {
            // Отбрасываем выбранный адрес при наличии иного текста поиска.
            selectionActive = false;
            addressRequest = null;
        }
        if (selectedAddress != null && selectionActive) {
            String cityName = selectedAddress.getCity();
            if (TextUtils.isEmpty(cityName)) {
                cityName = AddressTextUtils.extractCityName(selectedAddress.getComment());
            }

            addressRequest = new AddressRequest();
            addressRequest.setCity(cityName);
            addressRequest.setStreet(selectedAddress.getTitle());

            String districtName = AddressTextUtils.extractDistrict(searchText);
            if (districtName != null && !districtName.isEmpty()) {
                addressRequest.setDistrict(districtName);
            }

            addressInputView.setSubtitle(cityName);

            return AddressSearch.getInstance().search(null, addressRequest, getAddressKind())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(e -> new ArrayList<Address>());
        }
        return AddressSearch.getInstance().search(searchText, null, getAddressKind())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(e -> new ArrayList<Address>());
    }

    /**
     * Trims the results in place before display. It returns early on null or once the search
     * reports itself loaded. If every result has a type, a selection is active and each one is a
     * HOUSE or has the selected title, one entry with the selected title is removed. For example,
     * [Main St (STREET), Main St 5 (HOUSE)] with Main St selected leaves only the house. An empty
     * list passes the loop but removes nothing.
     */
    private void filterSuggestions(ArrayList<Address> addresses) throws Exception {
        if (addresses == null
                || AddressSearch.getInstance().isLoaded()) {
            return;
        }

        boolean selectedLocal = true;
        for (Address address : addresses) {
            if (address.getType() != null
                    && selectionActive
                    && (address.getType().equals(Address.Type.HOUSE)
                    || selectedAddress == null
                    || address.getTitle().equals(selectedAddress.getTitle()))) {
                continue;
            }
            selectedLocal = false;
            break;
        }

        if (selectedLocal) {
            Address selected = null;
            for (Address address : addresses) {
                if (selectedAddress != null && address.getTitle().equals(selectedAddress.getTitle())) {
                    selected = address;
                }
            }
            if (selected != null) {
                addresses.remove(selected);
            }
        }
    }

    private void hideLoading(ArrayList<Address> addressesIgnored) throws Exception {
        ((AddressEditView) addressInputView).setLoading(false);
    }

    /**
     * Reports the scroll limits to the listener. A list that cannot scroll either way reports
     * canScrollDown as true, so a short list sends (true, false).
     */
    private void setupScrollListener() {
        addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    listener.onScrollChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    /**
     * Results replace both the adapter items and cachedAddresses, one to one, so taps map
     * directly. An empty result hides the list and leaves cachedAddresses empty but non-null,
     * which finishAddressSelection treats as an unrecognized address.
     */
    private void showAddresses(ArrayList<Address> suggestions) throws Exception {
        addressLoadComplete = true;
        if (suggestions == null) {
            return;
        }

        cachedAddresses = suggestions;
        ArrayList<AddressItem> adapterItems = new ArrayList<>();
        for (Address suggestion : suggestions) {
            adapterItems.add(new AddressItem(suggestion));
        }
        addressAdapter.setItems(adapterItems);
        addressAdapter.notifyChanged();

        addressRecycler.setVisibility(adapterItems.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks the load as finished and stops the spinner so that finishAddressSelection is not
     * blocked after a failure.
     */
    private void handleSearchError(Throwable err) throws Exception {
        addressLoadComplete = true;
        ((AddressEditView) addressInputView).setLoading(false);
        AppLogger.getInstance().logCaughtError(err);
    }

    private void onBackButtonClick(View view) {
        if (listener != null) {
            listener.onBackClick();
        }
    }

    private void onSwapButtonClick(View view) {
        prepareSwap();
    }

    private void onAddFavoriteClick(View view) {
        if (listener != null) {
            hideKeyboard(addressInputView);
            listener.onFavoriteAddRequested();
        }
    }

    /**
     * saveStopIndex runs after fillContainer, so the container first renders with the previous
     * selected stop index. The input is then cleared and redrawn.
     */
    private void onAddClick(View view) {
        setDisplayType(DisplayType.STOP);
        fillContainer();
        saveStopIndex();
        addressInputView.clearAddresses();
        addressInputView.fillContainer();
    }

    private void onOpenMapClick(View view) {
        toggleDisplayType();
    }

    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return this::updateBottomMargin;
    }

    /**
     * A clear event from the input is delivered on the main thread to clearAddress; errors are
     * only logged.
     */
    private void subscribeClearEvents() {
        if (addressInputView instanceof AddressEditView) {
            Disposable disposable = ((AddressEditView) addressInputView).getAddressClearObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::clearAddress, AppLogger.getInstance()::logCaughtError);
            disposables.add(disposable);
        }
    }

    /**
     * Acts when auto calculation is off or address editing is allowed. In USUAL mode only an
     * arrival is cleared, with the stops recopied and swap and add disabled. In ORDER_EDIT mode
     * the departure or the current stop of updatedOrder is cleared. Either way the saved addresses
     * are shown again.
     */
    private void clearAddress(Address address) throws Exception {
        boolean editableAddress = OrderManager.getInstance().isAddressEditingAllowed();
        if (!OrderManager.getInstance().isAutoCalcEnabled() || editableAddress) {
            if (workMode == WorkMode.USUAL) {
                if (displayType == DisplayType.ARRIVAL) {
                    OrderModel order = OrderManager.getInstance().getDraft();
                    if (order != null) {
                        order.setArrival(null);
                        OrderManager.getInstance().copyDraftStops();
                        setSwapEnabled(false);
                        setAddButtonEnabled(false);
                    }
                }
            } else if (workMode == WorkMode.ORDER_EDIT) {
                if (updatedOrder != null) {
                    if (displayType == DisplayType.DEPARTURE) {
                        updatedOrder.clearDeparture(null);
                    } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                        int index = updatedOrder.getCurrentStopIndex();
                        if (index >= 0) {
                            updatedOrder.setStop(null, index);
                        }
                    }
                }
            }
            updateSuggestionList();
        }
    }

    private void subscribeContentChanges() {
        if (addressInputView instanceof AddressEditView) {
            // The pipeline runs in this order: trim, report each text immediately, wait until
            // typing pauses, drop repeats and short queries, prepare, search, and then filter,
            // stop the spinner and show the results. switchMapSingle drops an earlier search once
            // newer text arrives. An upstream error becomes one empty list, after which the stream
            // completes until the next attach resubscribes.
            Disposable disposable = ((AddressEditView) addressInputView).getContentChangeObservable()
                    .onBackpressureLatest()
                    .map(String::trim)
                    .doOnNext(this::updateSearchQuery)
                    .debounce(500, TimeUnit.MILLISECONDS)  // откладываем на полсекунды
                    .distinctUntilChanged()
                    .filter(text -> text.length() >= AddressGroups.getMinQueryLength())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(this::onSearchResult)
                    .doOnNext(this::showLoadingState)
                    .switchMapSingle(this::searchAddresses)
                    .onErrorReturn(err -> new ArrayList<>())
                    .doOnNext(this::filterSuggestions)
                    .doOnNext(this::hideLoading)
                    .subscribe(this::showAddresses, this::handleSearchError);

            disposables.add(disposable);
        }
    }

    private void subscribeSubmitEvents() {
        if (addressInputView instanceof AddressEditView) {
            // The throttle runs before validation, so a submit that later fails validation still
            // uses up the 1000 ms window. An empty title is replaced with a fresh empty Address
            // before saving.
            Disposable disposable = ((AddressEditView) addressInputView).getAddressSubmitObservable()
                    .filter(this::passesClickThrottle)
                    .filter(this::isValidSubmittedAddress)
                    .map(submitted -> {
                        if (submitted.getTitle().isEmpty()) {
                            return new Address("");
                        }
                        return submitted;
                    })
                    .subscribe(this::handleAddressSubmit, e -> {
                        AppLogger.getInstance().logCaughtError(e);
                    });
            disposables.add(disposable);
        }
    }

    /**
     * The list produced by combineSavedAddresses is ignored; the saved lists already sit in fields
     * that fillContainer reads.
     */
    private void refreshIfRequested(boolean shouldRefresh, ArrayList<Address> addressesIgnored) throws Exception {
        if (shouldRefresh) {
            fillContainer();
        }
    }

    /**
     * Paired with unsubscribeLayoutListener in onDetachedFromWindow, so each attach registers the
     * listener exactly once.
     */
    private void addLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void unsubscribeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Flips between departure and arrival, refills, and focuses the input. STOP is left unchanged
     * but is still refilled.
     */
    private void toggleDisplayType() {
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }

        fillContainer();
        ((AddressEditView) addressInputView).getFocus();
    }

    /**
     * Lifts the open-map button above whatever covers the bottom of the window, such as the
     * keyboard. With screenHeight 2000 and a visible frame from 0 to 1200, the offset is 800 and
     * becomes the bottom margin. Layout is requested only when the offset changes, and the context
     * must be an AppCompatActivity.
     */
    private void updateBottomMargin() {
        if (!isShown()) {
            return;
        }

        Rect rect = new Rect();
        AppCompatActivity context = (AppCompatActivity) getContext();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int calculatedOffset = screenHeight - (rect.bottom - rect.top);
        if (calculatedOffset != lastScreenOffset) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) openMapContainer.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = calculatedOffset;
                openMapContainer.setLayoutParams(layoutParams);
                openMapContainer.requestLayout();
            }
        }
        lastScreenOffset = calculatedOffset;
    }

    /**
     * STOP and ARRIVAL both map to ARRIVAL for searching and for the host.
     */
    private AddressSelectionType getAddressKind() {
        return (displayType == DisplayType.DEPARTURE)
                ? AddressSelectionType.DEPARTURE
                : AddressSelectionType.ARRIVAL;
    }

    /**
     * Stores the two lists in fields as a side effect and returns an empty list, only to satisfy
     * zip.
     */
    private ArrayList combineSavedAddresses(List<SavedAddress> savedFavorites,
                                            List<SavedAddress> savedRecents) throws Exception {

        favoriteAddresses = toAddressItems(savedFavorites);
        recentAddresses = toAddressItems(savedRecents);
        return new ArrayList();
    }

    private List<AddressItem> toAddressItems(List<SavedAddress> savedAddresses) {
        List<AddressItem> addressItems = new ArrayList<>();
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            for (SavedAddress saved : savedAddresses) {
                if (saved != null) {
                    addressItems.add(new AddressItem(saved));
                }
            }
        }
        return addressItems;
    }

    /**
     * Converts adapter items back to Address objects for cachedAddresses; null items are skipped.
     */
    private List<Address> toAddresses(List<AddressItem> addressItems) {
        List<Address> resultAddresses = new ArrayList<>();
        if (addressItems != null && !addressItems.isEmpty()) {
            for (AddressItem addressItem : addressItems) {
                if (addressItem != null) {
                    resultAddresses.add(new Address(addressItem));
                }
            }
        }
        return resultAddresses;
    }

    /**
     * Subscriptions are created on each attach because onDetachedFromWindow clears them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addLayoutListener();
        subscribeContentChanges();
        subscribeSubmitEvents();
        subscribeClearEvents();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subscriptions are cleared before the layout listener is removed. The final (true, true)
        // tells the host that the list can scroll both ways, which resets its scroll state.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        unsubscribeLayoutListener();
        if (listener != null) {
            listener.onScrollChanged(true, true);
        }
        super.onDetachedFromWindow();
    }

    /**
     * With doFill true, fillContainer runs once the saved addresses have loaded.
     */
    public void refreshSavedAddresses(boolean doFill) {
        loadSavedAddresses(doFill);
    }

    /**
     * Does nothing unless attached and either shown or in ORDER_EDIT mode. The rows are rebuilt
     * before the addresses are bound, since binding reads each container's first child. Button
     * states and the list follow, and the map check runs last so that it can override those
     * visibilities.
     */
    @Override
    public void fillContainer() {
        if (!isViewAttached() || !(isShown() || workMode == WorkMode.ORDER_EDIT)) {
            return;
        }
        openMapButton.setText(R.string.open_map_button_text);
        showAddFavoriteButton();
        updateAddressContainers();
        setDepartureAddress(true);
        setArrivalAddress(true);
        updateAddButtonState();
        updateSwapButtonState();
        updateSuggestionList();
        hideControlsIfNeeded();
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setUpdatedOrder(OrderModel order) {
        this.updatedOrder = order;
    }

    /**
     * Filters the stops through the order manager and writes them back into updatedOrder before
     * returning it; a null or empty stop list is left as it is.
     */
    public OrderModel getUpdatedOrder() {
        if (updatedOrder != null) {
            List<AddressAfterCreating> sequence = updatedOrder.getStops();
            if (sequence != null && !sequence.isEmpty()) {
                List<AddressAfterCreating> addresses = OrderManager.getInstance().filterValidStops(sequence);
                updatedOrder.setStops(addresses);
            }
        }
        return updatedOrder;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    /**
     * Shows or hides the typed address field. The suggestion list and the map button stay.
     */
    public void setSearchFieldVisible(boolean visible) {
        addressInputView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Nothing is redrawn here; callers run fillContainer afterwards, as onAddClick does.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Passes the mode on to both row views so that they render to match.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;

        if (placeholderAddressView != null) {
            placeholderAddressView.setWorkMode(workMode);
        }
        if (addressInputView != null) {
            addressInputView.setWorkMode(workMode);
        }
    }

    /**
     * Focus is forwarded to the input view only; the container's own focusability is left
     * unchanged.
     */
    @Override
    public void setFocusable(boolean focused) {
        if (addressInputView != null) {
            addressInputView.setFocusable(focused);
        }
    }
}
