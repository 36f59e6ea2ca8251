/*
 * Implements the address-picking panel of a taxi order screen. It has three tabs (recent/search,
 * saved favorites, pick on map), an embedded address editor, and a suggestions list. Text typed in
 * the editor goes through observeAddressTitle into a debounced search in searchAddresses, and the
 * results are rendered by showSuggestions. Tapping a result goes through onSuggestionSelected, and
 * an editor submit goes through observeAddressSubmit; both end in applyEditedAddress, which stores
 * the address and reports back through SelectionListener. Depending on WorkMode and DisplayType,
 * picks are written to OrderManager's draft, to updatedOrder, or to SavedAddressesProvider's
 * current address. Callers set the selection type, modes and listeners, then call fillContainer;
 * every Rx subscription is held in one CompositeDisposable.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.domain.address.models.Address;
import ru.zenrenix.taxophone.core.search.models.AddressRequest;
import ru.zenrenix.taxophone.domain.address.utils.AddressGroups;
import ru.zenrenix.taxophone.domain.address.utils.AddressSource;
import ru.zenrenix.taxophone.domain.address.utils.AddressTextUtils;
import ru.zenrenix.taxophone.domain.address.utils.AddressValidator;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.order_sync.settings.FeatureFlags;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressType;

/**
 * Registered as its own tab listener in setupTabs, so user tab taps arrive in onTabSelected.
 * setSelectedTab detaches it temporarily so that selecting a tab from code does not re-run the tab
 * handling.
 */
public class SuggestedAddressesView extends BaseViewContainerLayout implements TabLayout.OnTabSelectedListener {

    /**
     * In USUAL mode, arrival saves and most departure picks go to OrderManager's draft and the
     * add-favorite button may show. In ORDER_EDIT mode, suggestion picks, arrival saves and
     * entrance edits also go to updatedOrder, and the add-favorite button stays hidden.
     */
    public enum WorkMode {
        USUAL, ORDER_EDIT
    }

    /**
     * RECENT shows the editor with the recent/search list. FAVORITES hides the editor and lists
     * saved addresses sorted by name. NEW_FAVORITE hides the tab bar and edits
     * SavedAddressesProvider's current address instead of the order.
     */
    public enum DisplayType {
        RECENT, FAVORITES, NEW_FAVORITE
    }

    /**
     * onSelectionChanged receives openMap=true from the map tab and false once an address has been
     * applied. onSearchQuery gets every non-departure title change, including an empty one.
     * onAddressChanged fires when a suggestion is tapped.
     */
    public interface SelectionListener {
        void onSelectionChanged(AddressSelectionType selectionType, boolean openMap);

        void onSearchQuery(AddressSelectionType selectionType, String query);

        void onAddressChanged();
    }

    /**
     * onFavoriteAddressSaved fires when a non-street suggestion is picked while creating a
     * favorite. onFavoriteAddressEdit replaces the recent-list reload when the editor title is
     * cleared.
     */
    public interface FavoriteAddressListener {
        void onFavoriteAddressSaved(AddressBeforeCreating addressBeforeCreating);

        void onFavoriteAddressEdit();
    }

    private ColoredTabLayout tabLayout;

    private FooterButtonView addFavoriteButton;

    private EditAddressView addressEditView;

    private RecyclerView suggestionsRecyclerView;

    private AddressAdapter suggestionsAdapter;

    private SelectionListener selectionListener;

    private FavoriteAddressListener favoriteAddressListener;

    /**
     * Positions in the adapter index into this list in onSuggestionSelected, so it is replaced
     * whenever the adapter items are rebuilt. applyEditedAddress also treats an empty list as
     * "nothing recognised" for the typed text.
     */
    private ArrayList<Address> suggestedAddresses;

    /**
     * Copy of the last search results. fillContainer uses it to redisplay them through
     * refreshSearchResults when the editor still holds text after a tab switch.
     */
    private ArrayList<Address> allAddresses;

    /**
     * Holds the list loads, the title, entrance and submit streams. resumeSubscriptions clears all
     * of them at once.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private TextView noAddressesText;

    /**
     * Structured city/street/house request built after a street was picked. It is dropped in
     * searchAddresses once the normalised text no longer contains its street.
     */
    private AddressRequest searchRequest;

    private boolean editable;

    /**
     * Set when a suggestion is tapped and reset at every exit of applyEditedAddress. While it is
     * true, applyEditedAddress does not overwrite the picked address with the raw typed title.
     */
    private boolean addressSelectionInProgress;

    /**
     * Starts true. updateSubtitle clears it when a search begins, and showSuggestions or
     * onSearchError set it again. applyEditedAddress refuses to run (returns false) while a search
     * is in flight.
     */
    private boolean suggestionsPending = true;

    private AddressSelectionType selectionType;

    private DisplayType displayType;

    /**
     * Set by a suggestion pick and cleared at the end of fillContainer and in refresh. For
     * NEW_FAVORITE it stops fillContainer from reloading the recent list right after a pick.
     */
    private boolean addressJustSelected;

    private WorkMode workMode = WorkMode.USUAL;

    /**
     * Street remembered from a suggestion so that later typing is searched as a house number on
     * that street; streetSelected below switches that mode on and off.
     */
    private Address selectedStreet;

    private boolean streetSelected;

    /**
     * Order being edited in ORDER_EDIT mode. It stays null in USUAL mode, and each ORDER_EDIT
     * branch checks it before use.
     */
    private OrderModel updatedOrder;

    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Set when the title is cleared, so that the next showSuggestionsList loads its items even if
     * shouldShowSuggestions says no; showSuggestionsList resets it.
     */
    private boolean needsReload;

    /**
     * Epoch milliseconds of the last submit accepted by passesClickThrottle.
     */
    private long lastClickTime;

    /**
     * Kept separately so observeAddressSubmit can remove and dispose the previous submit
     * subscription before adding a new one.
     */
    private Disposable submitSubscription;

    /**
     * init inflates the layout and subscribes to the editor streams right away. Display type,
     * selection type and listeners must be set afterwards and followed by fillContainer.
     */
    public SuggestedAddressesView(Context context) {
        super(context);

        init();
    }

    /**
     * Highlighting happens before dispatch, so the tab looks active even when the map tab only
     * hands control to the listener.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, true);

        handleTabSelection(tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, false);
    }

    /**
     * Tapping the already selected tab does nothing; no list is reloaded.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Name-sorted saved addresses are loaded on the io scheduler, passed through filterAddresses
     * there, and rendered on the main thread. Errors only get logged, leaving the current list in
     * place.
     */
    private void loadFavorites() {
        Disposable favoritesSubscription = SavedAddressesProvider.getInstance()
                .getAddressesSortedByName()
                .map(this::filterAddresses)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSavedAddresses, AppLogger.getInstance()::logCaughtError);

        subscriptions.add(favoritesSubscription);
    }

    private void setupAddFavoriteButton() {
        addFavoriteButton.setText(R.string.favorite_addr_activity_new_addr_add);
        addFavoriteButton.setClickListener(this::onAddFavoriteClick);
    }

    /**
     * Same pipeline as loadFavorites but ordered by date. It is used for the recent tab and
     * whenever the editor title is emptied.
     */
    private void loadRecentAddresses() {
        Disposable recentSubscription = SavedAddressesProvider.getInstance()
                .getAddressesSortedByDate()
                .map(this::filterAddresses)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSavedAddresses, AppLogger.getInstance()::logCaughtError);

        subscriptions.add(recentSubscription);
    }

    /**
     * Tags match the ones registered in setupTabs; a null, empty or unknown tag does nothing.
     * Recent and favorite switch displayType and rebuild through fillContainer. Map leaves
     * displayType unchanged and only hands off to the listener.
     */
    private void handleTabSelection(Object tag) {
        if (tag != null && !TextUtils.isEmpty(tag.toString())) {
            switch (tag.toString()) {
                case "recent":
                    displayType = DisplayType.RECENT;
                    fillContainer();
                    hideKeyboard(addressEditView);
                    updateTabTypeface(0);

                    ViewAnimationHelper.setGoneAnimated(addFavoriteButton, false, null);
                    addressEditView.setVisibility(VISIBLE);
                    
                    Analytics.getInstance().logEvent("on_search_tab_select", new Bundle());
                    
                    break;
                case "favorite":
                    displayType = DisplayType.FAVORITES;
                    fillContainer();
                    hideKeyboard(addressEditView);

                    Analytics.getInstance().onFavoriteTabOpened();
                    updateTabTypeface(1);
                    
                    // Only USUAL mode offers adding a favorite, so the button stays hidden while
                    // editing an existing order.
                    if (workMode == WorkMode.USUAL) {
                        ViewAnimationHelper.setGoneAnimated(addFavoriteButton, true, null);
                    }
                    
                    addressEditView.setVisibility(GONE);

                    Analytics.getInstance().logEvent("on_favorite_tab_select", new Bundle());
                    
                    break;
                case "map":
                    // The map search flag is set before the listener is told to open the map.
                    AddressSearch.getInstance().setMapSearchEnabled(true);
                    
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectionType, true);
                    }

                    hideKeyboard(addressEditView);

                    addFavoriteButton.setVisibility(GONE);
                    
                    Analytics.getInstance().onMapTabOpened();
                    
                    Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
                    
                    break;
            }
        }
    }

    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.address_tabs);
        addressEditView = view.findViewById(R.id.edit_address_view);
        suggestionsRecyclerView = view.findViewById(R.id.suggested_addresses_recycler_view);
        noAddressesText = view.findViewById(R.id.text_view_no_addresses);
        addFavoriteButton = view.findViewById(R.id.add_favor_addr_button);
        addFavoriteButton.setVisibility(View.GONE);
    }

    /**
     * True for DEPARTURE, and true for ARRIVAL only when OrderManager requires an arrival. False
     * for a null type, DEPARTURE_ENTRANCE_IN_FOCUS and any other type. The result is passed to
     * AddressValidator as its permission flag.
     */
    private boolean isSearchAllowed() {
        if (selectionType != null) {
            switch (selectionType) {
                case DEPARTURE: {
                    return true;
                }
                case ARRIVAL: {
                    OrderManager manager = OrderManager.getInstance();

                    if (!manager.isArrivalRequired())
                        break;

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares the current stop index with the last address index of the relevant order. Example:
     * 3 addresses with current index 1 gives 1 != 2, so true and the editor shows a STOP. Index 2
     * gives false, which means ARRIVAL.
     */
    private boolean hasNextStop() {
        OrderManager orderManager = OrderManager.getInstance();

        if (workMode == WorkMode.USUAL) {
            return orderManager.getCurrentStopIndex() != orderManager.getOrderDraft().getAddressCount() - 1;
        }
        else if (workMode == WorkMode.ORDER_EDIT) {
            return updatedOrder != null && updatedOrder.getCurrentStopIndex() != updatedOrder.getAddressCount() - 1;
        }
        else {
            return false;
        }
    }

    /**
     * Rebuilds adapter items from the cached search results. suggestedAddresses gets a fresh copy
     * so that positions line up with the new items. With no cached results nothing changes.
     */
    private void refreshSearchResults() {
        if (allAddresses != null && !allAddresses.isEmpty()) {
            suggestedAddresses = new ArrayList<>(allAddresses);

            final ArrayList<AddressItem> addressItems = new ArrayList<>();
            for (Address address : allAddresses) {
                addressItems.add(new AddressItem(address));
            }

            updateEditAddressState();

            suggestionsRecyclerView.setVisibility(GONE);
        {
            if (suggestionsAdapter != null) {
                suggestionsAdapter.setItems(addressItems);
                suggestionsAdapter.notifyDataSetChanged();
            }

            suggestionsRecyclerView.setVisibility(VISIBLE);

            setSuggestionClickListener();
        }
        }
    }

    /**
     * Stores the raw typed title as an unrecognised address, gated by feature flags. Departure
     * needs the required-address flag. Arrival uses the required or optional flag depending on
     * whether an arrival is required. Other selection types are ignored.
     */
    private void saveEditedAddress() {
        if (selectionType == AddressSelectionType.DEPARTURE) {
        {
            if (!TextUtils.isEmpty(addressEditView.getAddressTitle()) && FeatureFlags.isAllowUnrecognizedRequiredAddresses())
            {
                Address address = new Address(addressEditView.getAddressTitle().trim());
                saveDepartureAddress(address);
            }
        }
        }
        else if (selectionType == AddressSelectionType.ARRIVAL) {
            OrderManager orderManager = OrderManager.getInstance();

            AddressBeforeCreating addressBeforeCreating;

            if (orderManager.isArrivalRequired() && FeatureFlags.isAllowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(addressEditView.getAddressTitle())) {
            {
                addressBeforeCreating = new AddressBeforeCreating();
                addressBeforeCreating.setSource("search");
                addressBeforeCreating.setAddress(addressEditView.getAddressTitle().trim());

                saveArrivalAddress(addressBeforeCreating);
            }
            }
            else
            if (!orderManager.isArrivalRequired() && FeatureFlags.isAllowUnrecognizedOptionalAddresses() && !TextUtils.isEmpty(addressEditView.getAddressTitle())) {
            {
                addressBeforeCreating = new AddressBeforeCreating();
                addressBeforeCreating.setSource("search");
                addressBeforeCreating.setAddress(addressEditView.getAddressTitle().trim());

                saveArrivalAddress(addressBeforeCreating);
            }
            }
        }
    }

    /**
     * Runs on every trimmed title emission, before the debounce, so clearing the field reacts
     * immediately. An empty title resets the search state and either notifies the favorite
     * listener or reloads recent addresses.
     */
    private void onAddressTextChanged(String addressText) {
        AddressSearch addressSearch = AddressSearch.getInstance();

        if (TextUtils.isEmpty(addressText)) {
        {
            addressSearch.setQueryEmpty(true);
            addressSearch.clearResults();

            needsReload = true;

            if (favoriteAddressListener != null) {
                favoriteAddressListener.onFavoriteAddressEdit();
            }
            else {
                loadRecentAddresses();
            }

            addressEditView.setProgressBarAndFlagIconVisibility(false);
        }
        }
        else {
            addressSearch.setQueryEmpty(false);

            needsReload = false;
        }

        // The query is forwarded even when empty, but not for departures and not while
        // AddressSearch suppresses queries.
        if (selectionListener != null && selectionType != AddressSelectionType.DEPARTURE && !addressSearch.isQuerySuppressed()) {
        {
            selectionListener.onSearchQuery(selectionType, addressText);
        }
        }
    }

    /**
     * Handles a tap at an adapter position. Streets only fill the editor so that a house number
     * can be typed. Any other address is committed for the current selection type and then
     * applied.
     */
    private void onSuggestionSelected(int position) {
        AddressSearch.getInstance().setSuggestionEdited(false);

        // In ORDER_EDIT mode this notice comes later, after updatedOrder has been changed.
        if (selectionListener != null && workMode != WorkMode.ORDER_EDIT) {
        {
            selectionListener.onAddressChanged();
        }
        }

        addressSelectionInProgress = true;

        // A position past the list ends here, with addressSelectionInProgress already set until
        // the next applyEditedAddress.
        if (position >= suggestedAddresses.size())
            return;

        addressJustSelected = true;

        Address address = suggestedAddresses.get(position);

        if (address.getType() != null && address.getType().equals(Address.Type.STREET)) {
        {
            // Only streets from these three sources enable street mode, where searchAddresses
            // sends a city/street/house request instead of free text.
            if (address.getSource().equals(AddressSource.Type.TAXI_MASTER) ||
                address.getSource().equals(AddressSource.Type.LOCAL) ||
                address.getSource().equals(AddressSource.Type.GOOGLE)) {

                selectedStreet = address;
                streetSelected = true;
            }
            else {
                selectedStreet = null;
                streetSelected = false;
            }

            // DEPARTURE_ENTRANCE_IN_FOCUS shares the departure case. It becomes FAVORITE while
            // creating a favorite; ARRIVAL maps to ARRIVAL.
            AddressType addressType = AddressType.DEPARTURE;

            switch (selectionType) {
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS: {
                    if (displayType == DisplayType.NEW_FAVORITE) {
                        addressType = AddressType.FAVORITE;
                    }

                    break;
                }
                case ARRIVAL: {
                    addressType = AddressType.ARRIVAL;

                    break;
                }
            }

            address.setSelected(true);

            addressEditView.setAddress(address, addressType);
            addressEditView.fillContainer();
        }
        }
        else {
            // Carries over the entrance already typed for the departure, so re-picking the
            // departure address keeps it.
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address, "search");

            OrderManager orderManager = OrderManager.getInstance();

            if (orderManager.getDepartureAddress() != null && selectionType == AddressSelectionType.DEPARTURE) {
            {
                addressBeforeCreating.setEntrance(orderManager.getDepartureAddress().getEntrance());
            }
            }

            switch (selectionType) {
                case DEPARTURE: {
                    AddressType addressType = AddressType.DEPARTURE;

                    // While creating a favorite, the pick goes to the saved-addresses provider
                    // instead of the order, and the list is emptied.
                    if (displayType == DisplayType.NEW_FAVORITE) {
                    {
                        SavedAddressesProvider.getInstance().setCurrentAddress(addressBeforeCreating);

                        if (favoriteAddressListener != null) {
                            favoriteAddressListener.onFavoriteAddressSaved(addressBeforeCreating);
                        }

                        addressType = AddressType.FAVORITE;

                        suggestionsAdapter.setItems(new ArrayList<>());
                        suggestionsAdapter.notifyDataSetChanged();
                    }
                    }
                    else {
                        // The earlier onAddressChanged call skipped ORDER_EDIT, so the change to
                        // updatedOrder is reported here.
                        if (workMode == WorkMode.ORDER_EDIT) {
                            if (updatedOrder != null) {
                                updatedOrder.setDepartureAddress(addressBeforeCreating);

                                if (selectionListener != null && workMode == WorkMode.ORDER_EDIT) {
                                    selectionListener.onAddressChanged();
                                }
                            }
                        }
                        else {
                            OrderManager.getInstance().setDepartureAddress(addressBeforeCreating);
                        }
                    }

                    addressEditView.setAddress(address, addressType);
                    addressEditView.setTitleFocusPending(false);
                    addressEditView.setEntranceFocusPending(false);
                    addressEditView.fillContainer();

                    OrderManager orderManager1 = OrderManager.getInstance();

                    // With a mandatory entrance still empty, the editor moves focus to the
                    // entrance and returns before analytics and applyEditedAddress. The entrance
                    // submit later completes the pick.
                    if (orderManager1.isEntranceEnabled() && orderManager1.isEntranceMandatory() && !addressEditView.isEntranceFilled()) {
                    {
                        addressEditView.setEntranceFocusPending(true);
                        addressEditView.fillContainer();

                        return;
                    }
                    }

                    break;
                }

                case ARRIVAL: {
                    saveArrivalAddress(addressBeforeCreating);

                    addressEditView.setAddress(address, AddressType.ARRIVAL);
                    addressEditView.setTitleFocusPending(false);
                    addressEditView.setEntranceFocusPending(false);
                    addressEditView.fillContainer();

                    if (selectionListener != null && workMode == WorkMode.ORDER_EDIT) {
                    {
                        selectionListener.onAddressChanged();
                    }
                    }

                    break;
                }

                // This case writes to OrderManager regardless of work mode.
                case DEPARTURE_ENTRANCE_IN_FOCUS: {
                    OrderManager.getInstance().setDepartureAddress(addressBeforeCreating);

                    addressEditView.setAddress(address, AddressType.DEPARTURE);
                    addressEditView.setTitleFocusPending(false);
                    addressEditView.setEntranceFocusPending(false);
                    addressEditView.fillContainer();

                    break;
                }
            }

            if (addressBeforeCreating.hasDetails()) {
            {
                Analytics.getInstance().logSpecialAddressSelected();
            }
            }

            // A non-empty building name is counted as a favorite pick; anything else counts as a
            // suggestion pick.
            if (addressBeforeCreating.getBuildingName() != null && !addressBeforeCreating.getBuildingName().isEmpty()) {
            {
                Analytics.getInstance().logEvent(
                        "on_favorite_address_select", new Bundle()
                );
            }
            }
            else {
                Analytics.getInstance().logEvent(
                        "on_suggested_address_select", new Bundle()
                );
            }

            // addressSelectionInProgress is still true here, so the typed title does not replace
            // the address just stored.
            applyEditedAddress();
        }
    }

    /**
     * Builds the field list for the warning. Example: with entrance comments enabled, the format
     * receives "<entrance label>, <comment label>"; otherwise it receives only the entrance label.
     */
    private void showEntranceRequiredWarning() {
        String entranceText = getContext().getString(R.string.address_editable_entrance);

        if (OrderManager.getInstance().isEntranceCommentEnabled()) {
        {
            entranceText += ", " + getContext().getString(R.string.address_editable_entrance_comment);
        }
        }

        String message = getContext().getString(R.string.entrance_required_warning, entranceText);

        showToast(message);
    }

    /**
     * Installs a fresh empty adapter, which drops any previous click listener. Callers follow it
     * with setSuggestionClickListener.
     */
    private void setupSuggestionsList() {
        suggestionsAdapter = new AddressAdapter();
        suggestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        suggestionsAdapter.setItems(new ArrayList<>());
        suggestionsAdapter.notifyDataSetChanged();
        suggestionsRecyclerView.setAdapter(suggestionsAdapter);
        suggestionsRecyclerView.setVisibility(VISIBLE);
    }

    /**
     * Accepts a submit only when more than 1000 ms have passed since the last accepted one.
     * Example: accepted at 5000, rejected at 5800 (800 ms later), accepted at 6001.
     */
    private boolean passesClickThrottle(Address address) throws Exception {
        final long currentTime = new Date().getTime();

        if ((currentTime - lastClickTime) > 1000) {
            lastClickTime = currentTime;

            return true;
        }

        return false;
    }

    /**
     * Strips line breaks from the label before inserting it into the shared unrecognised-address
     * message.
     */
    private void showDepartureUnrecognized() {
        String departureText = getContext().getString(R.string.departure_address).replace("\n", "").trim();

        showToast(String.format(getContext().getString(R.string.unrecognized_address), departureText));
    }

    /**
     * Rejects unsupported addresses. Full validation only applies when the title is non-empty, so
     * an empty submit passes and is later turned into an empty address.
     */
    private boolean isAddressValid(Address address) throws Exception {
        if (!AddressValidator.isSupported(address, isSearchAllowed())) {
        {
            return false;
        }
        }

        if (!address.getTitle().isEmpty() && !AddressValidator.isValid(address, isSearchAllowed(), false)) {
        {
            return false;
        }
        }

        return true;
    }

    private void showArrivalUnrecognized() {
        String arrivalText = getContext().getString(R.string.arrival_address).replace("\n", "").trim();

        showToast(String.format(getContext().getString(R.string.unrecognized_address), arrivalText));
    }

    /**
     * Always writes to OrderManager. An empty address is dropped unless the flag allows empties.
     * An address equal to the stored one is not set again.
     */
    private void saveDepartureAddress(Address address) {
        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address, "search");

        if (!FeatureFlags.isAllowEmptyRequiredAddresses() && addressBeforeCreating.isEmptyAddress()) {
        {
            return;
        }
        }

        OrderManager orderManager = OrderManager.getInstance();

        boolean isEqual = orderManager.getDepartureAddress() != null && orderManager.getDepartureAddress().equals(addressBeforeCreating);

        if (!isEqual) {
        {
            orderManager.setDepartureAddress(addressBeforeCreating);
        }
        }
    }

    /**
     * The emptiness guard only applies when an arrival is required. The address is written at the
     * current stop index of the draft in USUAL mode, or of updatedOrder in ORDER_EDIT mode.
     */
    private void saveArrivalAddress(AddressBeforeCreating addressBeforeCreating) {
        if (OrderManager.getInstance().isArrivalRequired() && !FeatureFlags.isAllowEmptyRequiredAddresses() && addressBeforeCreating.isEmptyAddress()) {
        {
            return;
        }
        }

        if (workMode == WorkMode.USUAL) {
        {
            int arrivalIndex = OrderManager.getInstance().getCurrentStopIndex();

            OrderManager.getInstance().getOrderDraft().setAddress(addressBeforeCreating, arrivalIndex);
        }
        }
        else
        if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
            {
                int arrivalIndex = updatedOrder.getCurrentStopIndex();

                updatedOrder.setAddress(addressBeforeCreating, arrivalIndex);
            }
            }
        }
    }

    /**
     * Receives a submit that passed the throttle and validation. It stores the address for the
     * selection type, and for departures with a mandatory, empty entrance it moves focus to the
     * entrance instead of applying.
     */
    private void onAddressSubmitted(Address address) throws Exception {
        switch (selectionType) {
            case DEPARTURE: {
            {
                saveDepartureAddress(address);

                OrderManager orderManager = OrderManager.getInstance();

                if (orderManager.isEntranceEnabled() && orderManager.isEntranceMandatory() && !addressEditView.isEntranceFilled()) {
                {
                    addressEditView.setEntranceFocusPending(true);

                    return;
                }
                }

                break;
            }
            }

            case ARRIVAL: {
            {
                saveArrivalAddress(new AddressBeforeCreating(address, "search"));

                break;
            }
            }

            case DEPARTURE_ENTRANCE_IN_FOCUS: {
            {
                saveDepartureAddress(address);

                break;
            }
            }
        }

        applyEditedAddress();
    }

    /**
     * Picks the tab before rendering, so displayType is already FAVORITES or RECENT when
     * showSavedAddresses reads it.
     */
    private void onFavoritesLoaded(List<SavedAddress> favorites) throws Exception {
        selectTabForFavorites(favorites);

        showSavedAddresses(favorites);
    }

    /**
     * Builds item and address lists in the same order so that adapter positions map to
     * suggestedAddresses. A null or empty input yields empty lists.
     */
    private void showSavedAddresses(List<SavedAddress> favorites) {
        final ArrayList<AddressItem> addressItems = new ArrayList<>();
        final ArrayList<Address> addresses = new ArrayList<>();

        if (favorites != null && !favorites.isEmpty()) {
            for (SavedAddress favorite : favorites) {
                addressItems.add(new AddressItem(favorite));
                addresses.add(new Address(favorite));
            }
        }

        suggestedAddresses = addresses;

        updateEditAddressState();
        showSuggestionsList(addressItems);
        setSuggestionClickListener();
    }

    /**
     * Runs on each search result set while a street is selected, except during refinement. It
     * mutates the list in place before showSuggestions sees it.
     */
    private void removeDuplicateAddress(ArrayList<Address> suggestions) throws Exception {
        if (suggestions == null || AddressSearch.getInstance().isRefining())
            return;

        // Если выбрана улица и среди подсказок нет других улиц,
        // убираем из списка саму выбранную улицу

        boolean allAreSame = true;

        // The scan fails as soon as any suggestion has no type, street mode is off, or a non-house
        // suggestion has a title other than the chosen street. Example: two HOUSE entries plus a
        // STREET titled like the chosen street keep the flag true; an extra STREET with another
        // title clears it.
        for (Address suggestion : suggestions) {
            if (suggestion.getType() == null || !streetSelected || (!suggestion.getType().equals(Address.Type.HOUSE) && selectedStreet != null && !suggestion.getTitle().equals(selectedStreet.getTitle()))) {
            {
                allAreSame = false;

                break;
            }
            }
        }

        Address duplicateAddress = null;

        if (allAreSame) {
        {
            // If several suggestions share the street title, only the last one is removed.
            for (Address suggestion : suggestions) {
                if (selectedStreet != null && suggestion.getTitle().equals(selectedStreet.getTitle())) {
                {
                    duplicateAddress = suggestion;
                }
                }
            }

            if (duplicateAddress != null) {
            {
                suggestions.remove(duplicateAddress);
            }
            }
        }
        }
    }

    /**
     * Stops the spinner for every result list, empty or not.
     */
    private void hideProgressOnEmpty(ArrayList<Address> suggestions) throws Exception {
        addressEditView.setSearchProgress(false, true);
    }

    /**
     * Marks the search as finished and records the results both as the click-lookup list and as a
     * cached copy. The adapter is only updated for RECENT and NEW_FAVORITE displays.
     */
    private void showSuggestions(ArrayList<Address> suggestions) throws Exception {
        suggestionsPending = true;

        if (suggestions == null)
        {
            return;
        }

        suggestedAddresses = suggestions;

        allAddresses = new ArrayList<>(suggestions);

        final ArrayList<AddressItem> addressItems = new ArrayList<>();
        for (Address address : suggestions) {
            addressItems.add(new AddressItem(address));
        }

        if ((displayType == DisplayType.RECENT) || (displayType == DisplayType.NEW_FAVORITE))
        {
            suggestionsAdapter.setItems(addressItems);
            suggestionsRecyclerView.setAdapter(suggestionsAdapter);
            suggestionsAdapter.notifyDataSetChanged();

            // An empty result swaps the list for the "no addresses" text.
            if (addressItems.size() == 0) {
            {
                suggestionsRecyclerView.setVisibility(GONE);
                noAddressesText.setVisibility(VISIBLE);
            }
            }
            else {
                suggestionsRecyclerView.setVisibility(VISIBLE);
                noAddressesText.setVisibility(GONE);
            }
        }
    }

    /**
     * Reached only for errors raised after the onErrorReturn step, for example in
     * removeDuplicateAddress or showSuggestions. The title subscription ends afterwards; refresh
     * subscribes again.
     */
    private void onSearchError(Throwable error) throws Exception {
        suggestionsPending = true;

        addressEditView.setSearchProgress(false, true);

        AppLogger.getInstance().logCaughtError(error);
    }

    /**
     * Marks a search as in flight. It clears the subtitle when the stored address for this
     * selection no longer matches the typed text. Non-departure types read the draft at the
     * current stop index.
     */
    private void updateSubtitle(String addressText) throws Exception {
        suggestionsPending = false;

        AddressSearch addressSearch = AddressSearch.getInstance();
        addressSearch.setSuggestionEdited(false);

        AddressBeforeCreating address;

        if (selectionType.equals(AddressSelectionType.DEPARTURE)) {
            address = OrderManager.getInstance().getDepartureAddress();
        }
        else {
            int arrivalIndex = OrderManager.getInstance().getCurrentStopIndex();
            address = OrderManager.getInstance().getOrderDraft().getAddress(arrivalIndex);
        }

        if (address != null && address.getTitle() != null && !address.getTitle().equals(addressText)) {
        {
            addressEditView.setSubtitle("");
        }
        }
    }

    private void showProgress(String text) throws Exception {
        addressEditView.setSearchProgress(true, false);
    }

    /**
     * True when entrances are disabled or optional. saveTypedAddress uses it to store a typed
     * departure only in that situation.
     */
    private boolean isEntranceRequired() {
        OrderManager orderManager = OrderManager.getInstance();

        return !orderManager.isEntranceEnabled() || !orderManager.isEntranceMandatory();
    }

    /**
     * Returns the search for one debounced title. Errors are mapped to an empty list so that
     * switchMapSingle keeps the outer stream alive.
     */
    private SingleSource<ArrayList<Address>> searchAddresses(String addressText) throws Exception {
        String normalizedText = AddressTextUtils.normalize(addressText);

        // Учет ситуации, когда пользователь изменяет заголовок у адреса,
        // полученного в подсказках при выборе улицы

        if (searchRequest != null && !normalizedText.contains(searchRequest.getStreet())) {
        {
            // The text was edited away from the street used for the last structured request, so
            // free-text search resumes.
            streetSelected = false;

            searchRequest = null;
        }
        }

        // Street mode example: after picking a street, typing text that contains a house number
        // sends a request with that city, street and house. Without a number, only city and street
        // are sent.
        if (selectedStreet != null && streetSelected) {
        {
            String cityForStreet = selectedStreet.getCity();

            // The city falls back to one parsed from the street's description when the street has
            // none.
            if (TextUtils.isEmpty(cityForStreet)) {
            {
                cityForStreet = AddressTextUtils.extractCity(selectedStreet.getDescription());
            }
            }

            searchRequest = new AddressRequest();
            searchRequest.setCity(cityForStreet);
            searchRequest.setStreet(selectedStreet.getTitle());

            String numberAddress = AddressTextUtils.extractHouseNumber(normalizedText);

            if (numberAddress != null && !numberAddress.isEmpty()) {
            {
                searchRequest.setHouse(numberAddress);
            }
            }

            addressEditView.setSubtitle(cityForStreet);

            return AddressSearch.getInstance().search(null, searchRequest, selectionType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> new ArrayList<>());
        }
        }
        else {
            return AddressSearch.getInstance().search(normalizedText, null, selectionType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> new ArrayList<>());
        }
    }

    /**
     * Walks the TabLayout's first child (the tab strip) and each tab's TextViews, setting bold (1)
     * on the given position and normal (0) on the others.
     */
    private void updateTabTypeface(int position) {
        ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

        int tabCount = slidingTabStrip.getChildCount();

        for (int i = 0; i < tabCount; ++i) {
            ViewGroup tabView = (ViewGroup) slidingTabStrip.getChildAt(i);

            int tabViewCount = tabView.getChildCount();

            for (int j = 0; j < tabViewCount; ++j) {
                View tabViewChild = tabView.getChildAt(j);

                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(null, i == position ? 1 : 0);
                }
            }
        }
    }

    /**
     * Entrance edits apply only to non-arrival selections and only when editing is enabled. The
     * target is the favorite being created or the order's departure.
     */
    private void saveEntrance(String text) throws Exception {
        if (selectionType != AddressSelectionType.ARRIVAL && editable) {
        {
            AddressBeforeCreating addressBeforeCreating;

            if (displayType == DisplayType.NEW_FAVORITE) {
            {
                addressBeforeCreating = SavedAddressesProvider.getInstance().getCurrentAddress();
            }
            }
            else {
                addressBeforeCreating = OrderManager.getInstance().getDepartureAddress();
            }

            // With no departure yet, a blank search-sourced address is created to hold the
            // entrance. Outside NEW_FAVORITE it is also installed as the order's departure.
            if (addressBeforeCreating == null) {
            {
                addressBeforeCreating = new AddressBeforeCreating();
                addressBeforeCreating.setSource("search");

                if (displayType != DisplayType.NEW_FAVORITE) {
                {
                    OrderManager.getInstance().replaceDepartureAddress(addressBeforeCreating);
                }
                }
            }
            }

            addressBeforeCreating.setEntrance(text);

            // In ORDER_EDIT mode the edited order's departure gets the same entrance and is
            // written back through updateDepartureAddress.
            if (workMode == WorkMode.ORDER_EDIT) {
                if (updatedOrder != null) {
                {
                    final AddressBeforeCreating orderAddress = updatedOrder.getDepartureAddress();

                    if (orderAddress != null) {
                    {
                        orderAddress.setEntrance(text);

                        updatedOrder.updateDepartureAddress(orderAddress);
                    }
                    }
                }
                }
            }
        }
        }
    }

    /**
     * Empties both lists in place. The adapter keeps its own item list, so rows already on screen
     * stay visible.
     */
    private void clearSuggestions() {
        if (allAddresses != null && !allAddresses.isEmpty()) {
            allAddresses.clear();
        }

        if (suggestedAddresses != null && !suggestedAddresses.isEmpty()) {
            suggestedAddresses.clear();
        }
    }

    /**
     * Must be re-applied whenever suggestionsAdapter is replaced, because the listener belongs to
     * the adapter instance.
     */
    private void setSuggestionClickListener() {
        suggestionsAdapter.setOnItemClickListener(this::onSuggestionSelected);
    }

    /**
     * Removing the old subscription from the CompositeDisposable also disposes it, so repeated
     * fillContainer calls leave one submit subscription. The throttle runs before validation, so
     * rejected submits still reset the 1-second window.
     */
    private void observeAddressSubmit() {
        if (submitSubscription != null) {
            subscriptions.remove(submitSubscription);
        }

        submitSubscription = addressEditView
                .getAddressSubmitObservable()
                .filter(this::passesClickThrottle)
                .filter(this::isAddressValid)
                .map(address -> address.getTitle().isEmpty() ? new Address("") : address)
                .subscribe(this::onAddressSubmitted, error -> AppLogger.getInstance().logCaughtError(error));

        subscriptions.add(submitSubscription);
    }

    /**
     * On entrance submit, stores the typed title as the departure if unrecognised addresses are
     * allowed, a title exists, no departure is set and an entrance is not mandatory.
     */
    private void saveTypedAddress(String text) throws Exception {
        if (!FeatureFlags.isAllowUnrecognizedRequiredAddresses())
            return;

        if (!TextUtils.isEmpty(addressEditView.getAddressTitle()) && isEntranceRequired() && OrderManager.getInstance().getDepartureAddress() == null)
        {
            Address address = new Address(addressEditView.getAddressTitle().trim());
            saveDepartureAddress(address);
        }
    }

    /**
     * Search pipeline: immediate empty-text handling, a 500 ms debounce, duplicate suppression and
     * a minimum length, then main-thread subtitle and progress updates. switchMapSingle cancels
     * the previous search. Example: typing three characters within 500 ms sends only one search
     * for the final text.
     */
    private void observeAddressTitle() {
        Disposable addressTitleSubscription = addressEditView
                .getAddressTitleObservable()
                .onBackpressureLatest()
                .map(String::trim)
                .doOnNext(this::onAddressTextChanged)
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(text -> text.length() >= AddressGroups.getMinSearchLength())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::updateSubtitle)
                .doOnNext(this::showProgress)
                .switchMapSingle(this::searchAddresses)
                .onErrorReturn(error -> new ArrayList<>())
                .doOnNext(this::removeDuplicateAddress)
                .doOnNext(this::hideProgressOnEmpty)
                .subscribe(this::showSuggestions, this::onSearchError);

        subscriptions.add(addressTitleSubscription);
    }

    /**
     * distinctUntilChanged stops repeated identical entrance values from rewriting the address.
     */
    private void observeEntranceChange() {
        Disposable entranceSubscription = addressEditView.getEntranceChangeObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::saveEntrance, error -> AppLogger.getInstance().logCaughtError(error));

        subscriptions.add(entranceSubscription);
    }

    /**
     * An empty entrance keeps the panel open when entrances are enabled; anything else applies the
     * address.
     */
    private void finishEntranceSubmit(String text) throws Exception {
        if (TextUtils.isEmpty(text) && OrderManager.getInstance().isEntranceEnabled())
            return;

        applyEditedAddress();
    }

    /**
     * saveTypedAddress runs first, so a typed departure exists before finishEntranceSubmit calls
     * applyEditedAddress.
     */
    private void observeEntranceSubmit() {
        Disposable entranceSubmitSubscription = addressEditView
                .getEntranceSubmitObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::saveTypedAddress)
                .subscribe(this::finishEntranceSubmit, AppLogger.getInstance()::logCaughtError);

        subscriptions.add(entranceSubmitSubscription);
    }

    /**
     * The three arrays are matched by index: 0 recent, 1 favorite, 2 map. handleTabSelection
     * relies on the tags, while setSelectedTab and updateTabTypeface rely on the indexes.
     */
    private void setupTabs() {
        String[] titles = {
                getContext().getResources().getString(R.string.addresses_tabs_title_search),
                getContext().getResources().getString(R.string.select_crew_view_tab_favorite),
                getContext().getResources().getString(R.string.select_address_from_map_label)
        };

        String[] tags = {"recent", "favorite", "map"};

        Drawable[] icons = {
                ContextCompat.getDrawable(getContext(), R.drawable.ic_history),
                ContextCompat.getDrawable(getContext(), R.drawable.icon_favorites),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_nearest)
        };

        tabLayout.setTabs(titles, tags, icons);
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Keeps only saved addresses that AddressValidator accepts for the current selection type. The
     * permission flag is computed once per call.
     */
    private List<SavedAddress> filterAddresses(List<SavedAddress> addresses) {
        boolean allowEdit = isSearchAllowed();

        List<SavedAddress> result = new ArrayList<>();

        for (SavedAddress savedAddress : addresses) {
            if (AddressValidator.isValid(savedAddress, allowEdit, false)) {
                result.add(savedAddress);
            }
        }

        return result;
    }

    /**
     * The listener is detached while selecting. Otherwise select() would reach handleTabSelection,
     * which calls fillContainer, which calls setSelectedTab again.
     */
    private void setSelectedTab(int position) {
        tabLayout.removeOnTabSelectedListener(this);

        TabLayout.Tab selectedTab = tabLayout.getTabAt(position);

        switch (position) {
            case 0: {
            {
                if (selectedTab != null) {
                {
                    selectedTab.select();
                }
                }

                tabLayout.setTabHighlighted(selectedTab, true);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(1), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(2), false);

                break;
            }
            }
            case 1: {
            {
                if (selectedTab != null) {
                {
                    selectedTab.select();
                }
                }

                tabLayout.setTabHighlighted(selectedTab, true);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(0), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(2), false);

                AddressSearch.getInstance().setSelectedAddress(null);

                break;
            }
            }

            // The map tab is never selected here; all highlights are cleared and the selected
            // search address is reset.
            case 2: {
            {
                tabLayout.setTabHighlighted(tabLayout.getTabAt(0), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(1), false);
                tabLayout.setTabHighlighted(tabLayout.getTabAt(2), false);

                AddressSearch.getInstance().setSelectedAddress(null);

                break;
            }
            }
        }

        tabLayout.addOnTabSelectedListener(this);
    }

    private boolean isListEmpty(List<SavedAddress> data) {
        return data == null || data.isEmpty();
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * suggestedAddresses is initialised first so position checks work before any load. The layout
     * is inflated into this view, and views are bound before tabs and streams use them.
     */
    private void init() {
        suggestedAddresses = new ArrayList<>();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_suggested_addresses_view, this, true);
        bindViews(view);
        setupTabs();

        observeAddressTitle();
        observeEntranceChange();
        observeEntranceSubmit();
        setupAddFavoriteButton();
    }

    /**
     * Copies the current departure, or the arrival at the current stop, into the provider as the
     * favorite to edit, then opens FavoriteAddressActivity. With no such address the provider's
     * current address is not changed here. Does nothing outside USUAL mode.
     */
    private void onAddFavoriteClick(View v) {
        if (workMode == WorkMode.USUAL) {
        {
            AddressBeforeCreating address = null;

            OrderManager orderManager = OrderManager.getInstance();

            if (selectionType == AddressSelectionType.DEPARTURE) {
            {
                if (orderManager.getDepartureAddress() != null) {
                {
                    address = new AddressBeforeCreating(orderManager.getDepartureAddress());

                    SavedAddressesProvider.getInstance().setCurrentAddress(address);
                }
                }
            }
            }
            else
            if (selectionType == AddressSelectionType.ARRIVAL) {
            {
                final int arrivalIndex = orderManager.getCurrentStopIndex();

                AddressBeforeCreating arrivalAddress = orderManager.getOrderDraft().getAddress(arrivalIndex);

                if (arrivalAddress != null) {
                {
                    address = new AddressBeforeCreating(arrivalAddress);
                }
                }
            }
            }

            if (address != null) {
            {
                SavedAddressesProvider.getInstance().setCurrentAddress(address);
            }
            }

            FavoriteAddressActivity.start(getContext());

            Analytics.getInstance().logEvent(
                    "on_favorite_address_add", new Bundle()
            );
        }
        }
    }

    /**
     * Creates a new adapter each time. Items are loaded only if shouldShowSuggestions allows it, a
     * reload is pending, or favorites are shown. The scroll listener is replaced so only one is
     * attached.
     */
    private void showSuggestionsList(ArrayList<AddressItem> suggestions) {
        suggestionsAdapter = new AddressAdapter();
        suggestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        suggestionsRecyclerView.setVisibility(GONE);

        if (shouldShowSuggestions() || needsReload || displayType == DisplayType.FAVORITES)
        {
            suggestionsAdapter.setItems(suggestions);
            suggestionsAdapter.notifyDataSetChanged();
            suggestionsRecyclerView.setAdapter(suggestionsAdapter);
        }

        suggestionsRecyclerView.setVisibility(VISIBLE);

        if (scrollListener != null) {
            suggestionsRecyclerView.removeOnScrollListener(scrollListener);
        }

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 1 - список начали тянуть пальцем
                if (newState == 1) {
                {
                    hideKeyboard(addressEditView);
                }
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        suggestionsRecyclerView.addOnScrollListener(scrollListener);

        needsReload = false;
    }

    /**
     * First-show load, used when no displayType is set. Favorites by name choose the tab and are
     * rendered. Only if that filtered list is empty does the chain continue and render recent
     * addresses by date.
     */
    private void observeSavedAddresses() {
        SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();

        Disposable favoritesSubscription = savedAddressesProvider
                .getAddressesSortedByName()
                .map(this::filterAddresses)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onFavoritesLoaded)
                .subscribeOn(Schedulers.io())
                .filter(this::isListEmpty)
                .flatMap(list -> savedAddressesProvider.getAddressesSortedByDate()
                        .toMaybe()
                        .subscribeOn(Schedulers.io()))
                .map(this::filterAddresses)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::showSavedAddresses)
                .subscribe(data -> { }, AppLogger.getInstance()::logCaughtError);

        subscriptions.add(favoritesSubscription);
    }

    /**
     * A non-empty favorites list opens the favorites tab (index 1); otherwise the recent tab
     * (index 0).
     */
    private void selectTabForFavorites(List<SavedAddress> favorites) {
        int index;

        if (favorites != null && !favorites.isEmpty()) {
        {
            displayType = DisplayType.FAVORITES;
            index = 1;
        }
        }
        else {
            displayType = DisplayType.RECENT;
            index = 0;
        }

        setSelectedTab(index);
    }

    /**
     * Fills the editor with the stored address for the selection type and requests title focus, or
     * entrance focus for DEPARTURE_ENTRANCE_IN_FOCUS. In ORDER_EDIT mode without updatedOrder,
     * only the focus is set.
     */
    private void updateEditAddressState() {
        if (selectionType != null) {
        {
            OrderManager orderManager = OrderManager.getInstance();

            switch (selectionType) {
                case DEPARTURE: {
                    AddressType type = (displayType == DisplayType.FAVORITES) ? AddressType.FAVORITE : AddressType.DEPARTURE;

                    if (workMode == WorkMode.USUAL) {
                    {
                        addressEditView.setSavedAddress(orderManager.getDepartureAddress(), type);
                    }
                    }
                    else
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                        {
                            addressEditView.setSavedAddress(updatedOrder.getDepartureAddress(), type);
                        }
                        }
                        else {
                            addressEditView.setTitleFocusPending(true);
                            addressEditView.setEntranceFocusPending(false);

                            break;
                        }
                    }

                    addressEditView.setTitleFocusPending(true);
                    addressEditView.setEntranceFocusPending(false);

                    break;
                }
                case ARRIVAL: {
                    AddressBeforeCreating address = null;
                    AddressType type;

                    if (workMode == WorkMode.USUAL) {
                    {
                        int arrivalIndex = orderManager.getCurrentStopIndex();
                        address = orderManager.getOrderDraft().getAddress(arrivalIndex);
                        // The stop label depends on hasNextStop: the last address in the order
                        // shows as ARRIVAL, any earlier one as STOP.
                        type = !hasNextStop() ? AddressType.ARRIVAL : AddressType.STOP;

                        addressEditView.setSavedAddress(address, type);
                    }
                    }
                    else
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                        {
                            final int arrivalIndex = updatedOrder.getCurrentStopIndex();
                            address = updatedOrder.getAddress(arrivalIndex);
                            type = !hasNextStop() ? AddressType.ARRIVAL : AddressType.STOP;

                            addressEditView.setSavedAddress(address, type);
                        }
                        }
                        else {
                            addressEditView.setTitleFocusPending(true);
                            addressEditView.setEntranceFocusPending(false);

                            break;
                        }
                    }

                    addressEditView.setTitleFocusPending(true);
                    addressEditView.setEntranceFocusPending(false);

                    break;
                }
                case DEPARTURE_ENTRANCE_IN_FOCUS: {
                    addressEditView.setSavedAddress(orderManager.getDepartureAddress(), AddressType.DEPARTURE);

                    addressEditView.setEntranceFocusPending(true);

                    break;
                }
            }

            // Only FAVORITES and RECENT change editor visibility; NEW_FAVORITE leaves it as it is.
            if (displayType == DisplayType.FAVORITES) {
            {
                addressEditView.setVisibility(GONE);
            }
            }
            else
            if (displayType == DisplayType.RECENT) {
            {
                addressEditView.setVisibility(VISIBLE);
            }
            }
        }
        }
    }

    /**
     * Hides suggestions when the editor address is confirmed, or when text is typed while the
     * draft has no address on that side. Example: departure, text present, no departure stored,
     * gives false.
     */
    private boolean shouldShowSuggestions() {
        final boolean titleEmpty = TextUtils.isEmpty(addressEditView.getEditAddressText());
        final boolean addressConfirmed = addressEditView.isAddressConfirmed();
        OrderModel order = OrderManager.getInstance().getOrderDraft();

        if (selectionType == AddressSelectionType.DEPARTURE || selectionType == AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS) {
        {
            if (addressConfirmed || (!titleEmpty && order.getDepartureAddress() == null)) {
            {
                return false;
            }
            }
        }
        }
        else
        if (selectionType == AddressSelectionType.ARRIVAL) {
            if (addressConfirmed || (!titleEmpty && order.getArrivalAddress() == null)) {
            {
                return false;
            }
            }
        }
        else {
            if (addressConfirmed || !titleEmpty) {
            {
                return false;
            }
            }
        }

        return true;
    }

    /**
     * Commits the editor state for the selection type and closes the panel through the listener.
     * It returns false when it cannot run, or when a cleared required arrival is kept; otherwise
     * it returns true, including after a warning.
     */
    public boolean applyEditedAddress() {
        if (!isViewAttached() || selectionListener == null || !suggestionsPending) {
        {
            clearSuggestions();

            addressSelectionInProgress = false;

            hideKeyboard(addressEditView);

            return false;
        }
        }

        OrderManager orderManager = OrderManager.getInstance();
        AddressBeforeCreating address;

        switch (selectionType) {
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS: {
            {
                // Whenever the entrance is enabled and mandatory and a title is present, the typed
                // title is kept in the editor and focus moves to the entrance instead of closing.
                if (orderManager.isEntranceEnabled() && orderManager.isEntranceMandatory() && !TextUtils.isEmpty(addressEditView.getAddressTitle())) {
                {
                    showEntranceRequiredWarning();

                    AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
                    addressBeforeCreating.setSource("search");
                    addressBeforeCreating.setAddress(addressEditView.getAddressTitle().trim());

                    addressEditView.setSavedAddress(addressBeforeCreating, AddressType.DEPARTURE);
                    addressEditView.setEntranceFocusPending(true);
                    addressEditView.fillContainer();

                    clearSuggestions();

                    addressSelectionInProgress = false;

                    return true;
                }
                }

                address = orderManager.getDepartureAddress();

                // Typed text with no stored departure title and no suggestions counts as
                // unrecognised unless the order allows that.
                if (!orderManager.allowsUnrecognizedRequired() && !TextUtils.isEmpty(addressEditView.getAddressTitle()) &&
                        (address == null || TextUtils.isEmpty(address.getTitle())) &&
                                suggestedAddresses.isEmpty())
                {
                    showDepartureUnrecognized();

                    clearSuggestions();

                    addressSelectionInProgress = false;

                    return true;
                }

                // An empty title stores an empty departure, which saveDepartureAddress drops
                // unless empty addresses are allowed.
                if (TextUtils.isEmpty(addressEditView.getAddressTitle())) {
                {
                    Address defaultAddress = new Address("");

                    saveDepartureAddress(defaultAddress);
                }
                }
                else
                if (!addressSelectionInProgress && (address != null && address.getTitle() != null &&
                        !address.getTitle().equals(addressEditView.getAddressTitle())))
                {
                    // Reached only outside a suggestion pick, when the typed title differs from
                    // the stored one.
                    saveEditedAddress();
                }

                break;
            }
            }

            case ARRIVAL: {
                final int arrivalIndex = orderManager.getCurrentStopIndex();

                address = orderManager.getOrderDraft().getAddress(arrivalIndex);

                // Required arrivals get the stricter unrecognised and empty checks. Optional ones
                // only get the unrecognised check below.
                if (orderManager.isArrivalEnabled() && orderManager.isArrivalRequired())
                {
                    if (!orderManager.allowsUnrecognizedRequired() && !TextUtils.isEmpty(addressEditView.getAddressTitle()) &&
                            (address == null || TextUtils.isEmpty(address.getTitle())) &&
                                    suggestedAddresses.isEmpty())
                    {
                        showArrivalUnrecognized();

                        clearSuggestions();

                        addressSelectionInProgress = false;

                        return true;
                    }

                    // Clearing a required arrival that already has a title, when empties are not
                    // allowed, keeps the stored address, closes the editor and returns false.
                    if (!orderManager.allowsEmptyRequired() && TextUtils.isEmpty(addressEditView.getAddressTitle()) && address != null
                        && !TextUtils.isEmpty(address.getTitle()))
                    {
                        addressEditView.clearInputFocus();

                        if (selectionListener != null) {
                        {
                            selectionListener.onSelectionChanged(selectionType, false);
                        }
                        }

                        clearSuggestions();

                        addressSelectionInProgress = false;

                        return false;
                    }
                }
                else
                if (!orderManager.allowsUnrecognizedOptional() && !TextUtils.isEmpty(addressEditView.getAddressTitle()) &&
                    (address == null || TextUtils.isEmpty(address.getTitle())) &&
                        suggestedAddresses.isEmpty())
                {
                    showArrivalUnrecognized();

                    clearSuggestions();

                    addressSelectionInProgress = false;

                    return true;
                }

                if (!addressSelectionInProgress) {
                {
                    if (TextUtils.isEmpty(addressEditView.getAddressTitle())) {
                    {
                        // При очистке адреса в очереди так же очищаем выбранный адрес

                        orderManager.getOrderDraft().removeAddress(arrivalIndex);

                        // After the stop is removed, an empty query tells the listener the arrival
                        // was cleared.
                        if (selectionListener != null) {
                        {
                            selectionListener.onSearchQuery(selectionType, "");
                        }
                        }
                    }
                    }
                    else
                    if (orderManager.isArrivalRequired() ? (orderManager.allowsUnrecognizedRequired() && address != null && address.getTitle() != null &&
                            !address.getTitle().equals(addressEditView.getAddressTitle())) :
                                    (orderManager.allowsUnrecognizedOptional() && address != null && address.getTitle() != null &&
                                            !address.getTitle().equals(addressEditView.getAddressTitle())))
                    {
                        // Typed text differing from the stored arrival is saved as unrecognised
                        // only when the flag for required or optional arrivals allows it.
                        saveEditedAddress();
                    }
                }
                }

                break;
            }
        }

        // Common exit: drops focus, reports the closed selection, empties cached results and ends
        // the pick.
        addressEditView.clearInputFocus();

        if (selectionListener != null) {
        {
            selectionListener.onSelectionChanged(selectionType, false);
        }
        }

        clearSuggestions();

        addressSelectionInProgress = false;

        return true;
    }

    /**
     * Disposes every subscription collected so far while keeping the container usable. refresh and
     * fillContainer subscribe the title, recent and submit streams again; the entrance streams are
     * only created in init.
     */
    public void resumeSubscriptions() {
        if (!subscriptions.isDisposed()) {
        {
            subscriptions.clear();
        }
        }
    }

    public void resetEditAddress() {
        addressEditView.reset();
    }

    /**
     * Only arms entrance focus; the editor applies it later.
     */
    public void enableEditing() {
        addressEditView.setEntranceFocusPending(true);
    }

    /**
     * Reloads recent addresses and subscribes the title search again, for example after
     * resumeSubscriptions.
     */
    public void refresh() {
        addressJustSelected = false;

        loadRecentAddresses();
        observeAddressTitle();
    }

    /**
     * Rebuilds the panel for the current displayType. Without one, observeSavedAddresses chooses
     * the tab. In every case the submit stream is re-subscribed and addressJustSelected is
     * consumed.
     */
    @Override
    public void fillContainer() {
        if (displayType != null) {
        {
            switch (displayType) {
                case FAVORITES: {
                    setSelectedTab(1);

                    updateTabTypeface(1);

                    loadFavorites();

                    if (workMode == WorkMode.USUAL) {
                    {
                        addFavoriteButton.setVisibility(VISIBLE);
                    }
                    }

                    break;
                }

                case RECENT: {
                    if (workMode == WorkMode.USUAL) {
                    {
                        // showEditor clears the editor fields; updateEditAddressState below then
                        // refills them from the order.
                        showEditor();
                    }
                    }

                    updateEditAddressState();

                    // With text still in the editor, cached results are redisplayed. Without
                    // cached results an empty list is installed. An empty editor switches to the
                    // recent tab and reloads.
                    if (!TextUtils.isEmpty(addressEditView.getEditAddressText())) {
                    {
                        if (allAddresses != null && !allAddresses.isEmpty()) {
                        {
                            refreshSearchResults();
                        }
                        }
                        else {
                            setupSuggestionsList();
                            setSuggestionClickListener();
                        }
                    }
                    }
                    else {
                        setSelectedTab(0);

                        updateTabTypeface(0);

                        loadRecentAddresses();
                    }

                    addFavoriteButton.setVisibility(GONE);
                    addressEditView.fillContainer();

                    break;
                }

                // Creating a favorite hides the tab bar and its shadow. The recent list is loaded
                // only when no current address exists and no pick just happened.
                case NEW_FAVORITE: {
                    tabLayout.setVisibility(GONE);

                    findViewById(R.id.tab_shadow).setVisibility(GONE);

                    addressEditView.setSavedAddress(SavedAddressesProvider.getInstance().getCurrentAddress(), AddressType.FAVORITE);

                    AddressBeforeCreating address = SavedAddressesProvider.getInstance().getCurrentAddress();

                    if (!addressJustSelected && address == null) {
                    {
                        loadRecentAddresses();
                    }
                    }

                    addressEditView.fillContainer();

                    addFavoriteButton.setVisibility(GONE);

                    break;
                }
            }
        }
        }
        else {
            observeSavedAddresses();
        }

        // The submit stream is subscribed again on every fillContainer call, replacing the previous one.
        observeAddressSubmit();

        addressJustSelected = false;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    /**
     * Returns the editor's subject itself, so outside subscribers see the same entrance events as
     * saveEntrance.
     */
    public PublishSubject<String> getEntranceChangeObservable() {
        return addressEditView.getEntranceChangeObservable();
    }

    /**
     * Removes the scroll listener and hides the keyboard before the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        suggestionsRecyclerView.removeOnScrollListener(scrollListener);

        hideKeyboard(addressEditView);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // addressEditView stays null until bindViews runs, so the null check covers visibility
        // calls made before that.
        if (visibility != VISIBLE && addressEditView != null) {
        {
            addressEditView.clearInputFocus();
        }
        }
    }

    public OrderModel getUpdatedOrder() {
        return updatedOrder;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFavoriteAddressEditListener(FavoriteAddressListener listener) {
        favoriteAddressListener = listener;
    }

    public void setListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setProgressBarVisibility(boolean visible) {
        addressEditView.setProgressBarAndFlagIconVisibility(visible);
    }

    /**
     * The entrance-focus variant always uses the recent display, overriding any earlier
     * setDisplayType.
     */
    public void setSelectionType(AddressSelectionType type) {
        selectionType = type;

        if (type == AddressSelectionType.DEPARTURE_ENTRANCE_IN_FOCUS) {
        {
            displayType = DisplayType.RECENT;
        }
        }
    }

    public void setUpdatedOrder(OrderModel updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setViewExpanded(boolean isExpanded) {
        addressEditView.setViewExpanded(isExpanded);
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Clears the editor's address fields; fillContainer uses it in USUAL mode before refilling
     * from the order.
     */
    public void showEditor() {
        addressEditView.clearAddressFields();
    }

    /**
     * Clears all editor fields.
     */
    public void hideEditor() {
        addressEditView.clearFields();
    }
}
