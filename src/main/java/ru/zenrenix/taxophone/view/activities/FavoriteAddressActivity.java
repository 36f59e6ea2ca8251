/*
 * Shows the user's saved favorite addresses as a list and switches the same screen into an editor
 * (NEW mode) that creates or updates one favorite. The address comes either from a typed search
 * view or from panning a map under a pin. Favorites are fetched from SavedAddressesProvider on the
 * io scheduler and delivered on the main thread to a RecyclerView adapter. The address being
 * edited lives in the provider's shared edited-address slot, and `selected` carries the confirmed
 * favorite. Saving creates or edits depending on whether `selected` has an id, then returns to the
 * list, reloads and refreshes launcher shortcuts. `displayType` decides what `applyMode` lays out,
 * and every Rx subscription goes into one CompositeDisposable that is cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.domain.address.AddressSearch;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity2;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.SavedAddressesAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.createorder.MapViewFactory;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;

/**
 * The implemented listeners feed the screen: adapter row deletion, tab switches between search and
 * map, map and address-search events, raw touches from the overlay layer above the map, and
 * address confirmations from the search view.
 */
public class FavoriteAddressActivity extends BaseActivity2 implements SavedAddressesAdapter.DeleteListener,
        TabLayout.OnTabSelectedListener, BaseMapView.MapListener, MapViewTouchableLayer.MapTouchListener,
        SuggestedAddressesView.FavoriteAddressListener {
    /**
     * Delay between a finger lift on the map and onPinIdle. A new press inside this window cancels
     * the pending call, so a quick sequence of drags runs onPinIdle only once, after the last
     * release.
     */
    private static final int PENDING_ACTION_DEBOUNCE_MS = 250;
    /**
     * Built once in the static block and shared by every instance. Fade is used for mode and tab
     * swaps.
     */
    private static final Transition fadeTransition;
    /**
     * AutoTransition is used when the error text appears or disappears.
     */
    private static final Transition autoTransition;
    /**
     * Holds every Rx subscription the screen starts. Disposing it in onDestroy stops late results
     * from touching views that are gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * LIST unless the launching intent carries the NEW ordinal. It also flips on the add button,
     * on a row click, on back press and after a save.
     */
    private DisplayType displayType = DisplayType.LIST;
    private ConstraintLayout rootLayout;
    private TopBarView topBar;
    private ColoredTabLayout tabLayout;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private SuggestedAddressesView addressList;
    private PinView pinView;
    private List<SavedAddress> addresses;
    private SavedAddressesAdapter adapter;
    private NonSelectionCustomEditText nameInput;
    private Button addButton;
    private Group titleGroup;
    private BaseMapView mapView;
    private TextView errorText;
    /**
     * Taken from the address passed to onFavoriteAddressSaved and handed to editFavorite. It stays
     * null until that callback has run.
     */
    private Integer favoriteId;
    /**
     * Reported to a caller that used startForResult as the "change" extra. It is set when a save
     * or delete is started and on row click, before any outcome is known.
     */
    private boolean changed;
    // address picked for the favorite being added or edited
    private SavedAddress selected;
    /**
     * Last value emitted by the entrance-change stream. Both input handlers read it alongside
     * nameText to decide whether the add button is enabled.
     */
    private String mapAddressText;
    /**
     * Last text typed into the name field while in NEW mode.
     */
    private String nameText;
    /**
     * Both this and pendingRunnable are non-null only while a debounced onPinIdle is waiting. Both
     * are cleared together on a new press and in onPause.
     */
    private Handler handler;
    private Runnable pendingRunnable;

    static {
        // Both transitions last 250 ms, matching the debounce and the delayed pin reset used
        // elsewhere.
        Transition transition = new androidx.transition.Fade();
        transition.setDuration(250L);
        fadeTransition = transition;
        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(250L);
        autoTransition = transitionSet;
    }

    /**
     * The extra is read as an int ordinal. startNew stores NEW.ordinal(), which is 1, and fromInt
     * turns 1 into NEW and every other value into LIST. A missing intent, missing extras or
     * missing key leaves the LIST default.
     */
    private void readDisplayType() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        Object typeObject = bundle.get("display_type");
        if (typeObject != null) {
            displayType = DisplayType.fromInt((int) typeObject);
        }
    }

    /**
     * Index 1 is the "map" tab because setupTabs adds the search tab first. A tab layout that is
     * not yet bound counts as not selected.
     */
    private boolean isMapTabSelected() {
        return tabLayout != null && tabLayout.getSelectedTabPosition() == 1;
    }

    /**
     * The address list emits the entrance text on each change. Each value goes to
     * onMapAddressChanged on the main thread, and errors are only logged.
     */
    private void subscribeEntranceChanges() {
        Disposable d = this.addressList.getEntranceChangeObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMapAddressChanged, AppLogger.getInstance()::logCaughtError);
        disposables.add(d);
    }

    /**
     * True only when entrances are mandatory, an edited address exists, and that address has an
     * empty entrance. With no edited address it returns false, which leaves onSaveClicked to
     * report the missing address on its own.
     */
    private boolean isEntranceRequired() {
        AddressBeforeCreating addressBeforeCreating = SavedAddressesProvider.getInstance().getEditedAddress();
        return OrderManager.getInstance().isEntranceMandatory() && addressBeforeCreating != null
                && TextUtils.isEmpty(addressBeforeCreating.getEntrance());
    }

    /**
     * Runs after bindViews, setupTabs and initMap in onCreate. When the screen was launched
     * directly in NEW mode, applyMode can therefore select tabs and reach the map here.
     */
    private void setupRecycler() {
        adapter = new SavedAddressesAdapter();
        adapter.setDeleteListener(this);
        adapter.setOnItemClickListener(this::onItemClick);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (displayType == DisplayType.NEW) {
            applyMode();
        }
    }

    /**
     * Used for delete failures. It shows the generic message and, through showError, disables the
     * add button.
     */
    private void handleCancelError(Throwable throwable) {
        AppLogger.getInstance().logCaughtError(throwable);
        showError(R.string.dialog_about_unable_to_cancel_order_title);
    }

    /**
     * Each call starts a fresh fetch. A failure goes through onLoadError, which hides the progress
     * bar and shows the empty-list message just as an empty result would.
     */
    private void loadFavorites() {
        Disposable d = SavedAddressesProvider.getInstance()
                .getFavorites()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFavoritesLoaded, (Throwable throwable) -> onLoadError(throwable));

        disposables.add(d);
    }

    /**
     * The list is edited in place and the adapter is told about the removal. The range
     * notification rebinds the rows from that position onward so they pick up their shifted
     * positions. Dynamic shortcuts are refreshed only on API 25 (N_MR1) and later, where
     * ShortcutManager exists.
     */
    private void removeFavorite(int position) {
        logRemoveEvent();

        addresses.remove(position);
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, addresses.size());

        if (addresses.isEmpty()) {
            showEmptyList();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
    }

    /**
     * The container stays hidden until the map tab is chosen. The factory can return null, and
     * every later use of mapView checks for that. The camera starts at the MapSettings default
     * without animation.
     */
    private void initMap() {
        View tempMapView = findViewById(R.id.map_container);
        tempMapView.setVisibility(View.GONE);

        mapView = new MapViewFactory().create(this, this);
        if (mapView == null) {
            return;
        }

        attachMapView(R.id.map_container, mapView);
        mapView.setDisplayType(BaseMapView.DisplayType.FAVORITE_ADDRESS);
        MapGeoPosition cameraPosition = MapSettings.getInstance().createMapCamera();
        mapView.moveCameraTo(cameraPosition, false);

        mapView.setFavoriteAddressEditListener(this);
    }

    /**
     * The fade is begun before any visibility changes so they animate together. Choosing the map
     * tab clears any error and re-enables the add button. A null tag does nothing, and an unknown
     * tag falls back to the search layout.
     */
    private void applyTab(Object tag) {
        if (tag == null) {
            return;
        }

        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);
        switch (tag.toString()) {
            case "manual":
                showAddressMode();
                highlightTab(0);
                break;
            case "map":
                showMapMode();
                setErrorMessage(null);
                highlightTab(1);
                addButton.setEnabled(true);
                break;
            default:
                showAddressMode();
                highlightTab(0);
                break;
        }
    }

    /**
     * The overlay layer passes every touch to onMapTouch, which decides how the pin behaves and
     * then forwards the event to the map.
     */
    private void initTouchLayer() {
        MapViewTouchableLayer layer = findViewById(R.id.map_touchable_layer);
        layer.setListener(this);
        layer.setMapUserInteractionEnabled(true);
    }

    private void logOpenEvent() {
        Analytics.getInstance().logEvent("on_favorite_open", new Bundle());
    }

    /**
     * Only reacts in NEW mode. For example, with entrances mandatory, no entrance text, an edited
     * address lacking an entrance and the name "Home", entranceMissing is true, so the button is
     * disabled and the entrance warning is shown. Clearing the name disables the button but leaves
     * any shown message unchanged.
     */
    private void setupNameWatcher() {
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (displayType != DisplayType.NEW) {
                    return;
                }

                nameText = s.toString();
                if (OrderManager.getInstance().isEntranceMandatory()) {
                    // With a mandatory entrance, saving needs both an entrance and the name.
                    boolean entranceMissing = TextUtils.isEmpty(mapAddressText) && isEntranceRequired();
                    addButton.setEnabled(!(entranceMissing || TextUtils.isEmpty(nameText)));
                    if (!TextUtils.isEmpty(nameText)) {
                        if (entranceMissing) {
                            showEntranceWarning();
                        } else {
                            setErrorMessage(null);
                        }
                    }
                } else {
                    addButton.setEnabled(!TextUtils.isEmpty(nameText));
                    if (!TextUtils.isEmpty(nameText)) {
                        setErrorMessage(null);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void logRemoveEvent() {
        Analytics.getInstance().logEvent("on_favorite_remove", new Bundle());
    }

    /**
     * The header icon is tinted with the disabled marker color. The title group stays hidden until
     * showNewMode or the search tab shows it.
     */
    private void setupNewAddressHeader() {
        ImageView icon = findViewById(R.id.favorite_icon);
        Drawable favoriteDrawable = BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.disabled_marker_color);
        icon.setImageDrawable(favoriteDrawable);
        titleGroup.setVisibility(View.GONE);
        nameInput.setHint(R.string.favorite_addr_activity_new_addr_title);
    }

    private void logAddEvent() {
        Analytics.getInstance().logEvent("on_favorite_add", new Bundle());
    }

    /**
     * The pin starts hidden and invisible, and only showMapMode makes it visible. The pencil
     * overlay is turned off for this screen.
     */
    private void setupPin() {
        if (pinView != null) {
            pinView.setVisibility(View.GONE);
            pinView.hidePin(false, null);
            pinView.setPoint(3);
            pinView.setShowPencil(false);
        }
    }

    private void logFavoritesOpenEvent() {
        Analytics.getInstance().logEvent("on_favorites_open", new Bundle());
    }

    /**
     * The search view is set up as a departure picker in its new-favorite layout. This activity
     * receives its address confirmations through onFavoriteAddressSaved. Whether the user may edit
     * the address follows the OrderManager setting.
     */
    private void initAddressList() {
        addressList = new SuggestedAddressesView(this);
        addressList.setSelectionType(AddressSelectionType.DEPARTURE);
        addressList.setDisplayType(SuggestedAddressesView.DisplayType.NEW_FAVORITE);
        addressList.setFavoriteAddressEditListener(this);
        addressList.setEditable(OrderManager.getInstance().isAddressEditable());
        attachView(R.id.addresses_container, addressList);
    }

    private void logScreenOpen() {
        Analytics.getInstance().logScreen(this, Screens.FAVORITE_ADDRESSES, getClass(), new Bundle());
    }

    /**
     * Must run before every other setup step, because they all dereference these fields. It also
     * creates and attaches the search view.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        topBar = findViewById(R.id.favor_addr_top_bar_view);
        tabLayout = findViewById(R.id.new_favor_addr_tab_layout);
        emptyText = findViewById(R.id.addresses_empty);
        titleGroup = findViewById(R.id.add_new_favorite_title_group);
        recyclerView = findViewById(R.id.favor_addr_recycler);
        nameInput = findViewById(R.id.favorite_name);
        errorText = findViewById(R.id.favorite_error);
        pinView = findViewById(R.id.position_pin);
        addButton = findViewById(R.id.add_new_favor_addr);
        initAddressList();
    }

    /**
     * Logs which tab was chosen. A tag other than the two known ones logs nothing.
     */
    private void logTabEvent(TabLayout.Tab tab) {
        Analytics analytics;
        Bundle data;
        if (tab.getTag().equals("manual")) {
            analytics = Analytics.getInstance();
            data = new Bundle();
            analytics.logEvent("on_favorite_tab_manual", data);
        } else if (tab.getTag().equals("map")) {
            analytics = Analytics.getInstance();
            data = new Bundle();
            analytics.logEvent("on_favorite_tab_map", data);
        }
    }

    /**
     * Checks run in a fixed order: name, then entrance, then presence of an address. When an
     * entrance is missing, the screen is forced back to the search tab, the editor reopens with
     * the keyboard and nothing is saved. Only when every check passes does it update a favorite
     * that already has an id or create a new one.
     */
    private void onSaveClicked() {
        if (TextUtils.isEmpty(nameInput.getText())) {
            showEmptyNameError();
            return;
        }

        if (isEntranceRequired()) {
            if (tabLayout.getSelectedTabPosition() != 0) {
                selectTab(tabLayout.getTabAt(0));
            }

            showEntranceWarning();
            if (addressList != null) {
                addressList.enableEditing();
                addressList.fillContainer();
                showKeyboard();
            }

            return;
        }

        AddressBeforeCreating currentAddress = SavedAddressesProvider.getInstance().getEditedAddress();
        if (currentAddress == null) {
            showNoAddressError();
            return;
        }

        if (selected != null && selected.getId() != null) {
            setLoading(true);
            updateFavorite(currentAddress);
        } else {
            setLoading(true);
            createFavorite(currentAddress);
        }
    }

    /**
     * The typed name is trimmed before saving. Success goes through onSaveSuccess, failure through
     * onSaveError. `changed` is set as soon as the request is subscribed.
     */
    private void createFavorite(AddressBeforeCreating address) {
        SavedAddress current = new SavedAddress(address);
        if (nameInput.getText() != null) {
            current.setName(nameInput.getText().toString().trim());
        }

        Disposable d = SavedAddressesProvider.getInstance()
                .addFavorite(current)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onSaveSuccess(), error -> onSaveError(error));

        disposables.add(d);
        changed = true;
    }

    /**
     * A null tab is ignored. Calling select on the tab that is already selected reaches only
     * onTabReselected, which does nothing, so the tab is colored here explicitly.
     */
    private void selectTab(TabLayout.Tab tab) {
        if (tab != null) {
            tab.select();
            tabLayout.setTabColored(tab, true);
        }
    }

    /**
     * Shown only in NEW mode. The message is formatted with the localized entrance label.
     */
    private void showEntranceWarning() {
        if (displayType == DisplayType.NEW) {
            setErrorMessage(getString(R.string.entrance_required_warning, getString(R.string.address_editable_entrance)));
        }
    }

    /**
     * Shown only in LIST mode, so an empty load during editing does not cover the editor.
     */
    private void showEmptyList() {
        if (displayType == DisplayType.LIST) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.favorite_addr_activity_empty_list_msg);
        }
    }

    private void onBackClicked(View back) {
        onBackPressed();
    }

    /**
     * Besides showing the message, it disables the add button. It stays disabled until a name or
     * entrance change, a map-tab switch, applyMode or an address confirmation enables it again.
     */
    private void showError(int msgId) {
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msgId);
        addButton.setEnabled(false);
    }

    /**
     * Null hides the text with INVISIBLE, so its layout space is kept, and leaves the button
     * alone. Any non-null text shows and disables the button.
     */
    private void setErrorMessage(String value) {
        TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
        if (value == null) {
            errorText.setText(null);
            errorText.setVisibility(View.INVISIBLE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(value);
            addButton.setEnabled(false);
        }
    }

    /**
     * A null or empty list removes every dynamic shortcut. Otherwise the list is sorted in place
     * with SavedAddress.ByDateComparator and walked in that order. Favorites with no name are
     * skipped, and collecting stops after five. For example, seven favorites with one unnamed give
     * the first five named ones. The existing set is then fully replaced, and each shortcut id is
     * the favorite's id as a string.
     */
    private void publishShortcuts(List<ShortcutInfo> shortcutInfos, ShortcutManager manager, List<SavedAddress> favorites) throws Exception {
        if (favorites == null || favorites.isEmpty()) {
            manager.removeAllDynamicShortcuts();
            return;
        }

        Collections.sort(favorites, new SavedAddress.ByDateComparator());
        for (SavedAddress favorite : favorites) {
            String title = favorite.getName();

            if (title != null && !title.isEmpty() && shortcutInfos.size() < 5) {

                shortcutInfos.add(new ShortcutInfo.Builder(this, "" + favorite.getId())
                        .setShortLabel(title)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                        .setIntent(buildShortcutIntent(favorite.getId().intValue()))
                        .build());
            }
        }

        manager.removeAllDynamicShortcuts();
        manager.setDynamicShortcuts(shortcutInfos);
    }

    /**
     * Hides the editor pieces and restores the list title and the add-button label.
     */
    private void showListMode() {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);
        recyclerView.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        titleGroup.setVisibility(View.GONE);
        addressList.setViewExpanded(true);
        findViewById(R.id.map_container).setVisibility(View.GONE);
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        addButton.setText(R.string.favorite_addr_activity_add_new_addr);
    }

    /**
     * Only acts in NEW mode with the search tab showing, where there is a text field to type into.
     */
    private void showKeyboard() {
        if (!isMapTabSelected() && displayType != DisplayType.LIST) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * The accent tint is reapplied on each call. It relies on the load_progress view being a
     * ProgressBar.
     */
    private void setLoading(boolean isLoading) {
        View tempProgressBar = findViewById(R.id.load_progress);

        tempProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        ((ProgressBar) tempProgressBar).getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.accent), PorterDuff.Mode.SRC_IN);
    }

    /**
     * The same button first opens the editor from the list and then saves while editing.
     */
    private void onAddClicked(View add) {
        if (displayType == DisplayType.LIST) {
            displayType = DisplayType.NEW;
            applyMode();
            logAddEvent();
        } else if (displayType == DisplayType.NEW) {
            onSaveClicked();
        }
    }

    /**
     * Resets the search view's edited address before showing the message, so the user starts the
     * address again.
     */
    private void showNoAddressError() {
        if (addressList != null) {
            addressList.resetEditAddress();
        }
        showKeyboard();
        showError(R.string.favorite_addr_activity_no_address_error_msg);
    }

    /**
     * The focus request is posted, so it runs after the tab switch queued by selectTab has been
     * processed on the UI thread.
     */
    private void showEmptyNameError() {
        selectTab(tabLayout.getTabAt(0));
        nameInput.post(this::focusName);
        showKeyboard();
        showError(R.string.favorite_addr_activity_empty_name_error_msg);
    }

    /**
     * Errors are logged and then handled as a null list, which hides the progress bar and shows
     * the empty message.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logCaughtError(throwable);
        onFavoritesLoaded(null);
    }

    /**
     * Plain launch in LIST mode with no result expected.
     */
    public static void start(Context source) {
        Intent intent = new Intent(source, FavoriteAddressActivity.class);
        source.startActivity(intent);
    }

    /**
     * The context must be an AppCompatActivity, or the cast fails. The result carries the "change"
     * extra set in finishWithResult.
     */
    public static void startForResult(Context source) {
        Intent intent = new Intent(source, FavoriteAddressActivity.class);
        ((AppCompatActivity) source).startActivityForResult(intent, 457);
    }

    private void hidePinView() {
        pinView.setVisibility(View.GONE);
    }

    /**
     * Opens the screen straight into NEW mode by passing the enum ordinal that readDisplayType
     * reads back.
     */
    public static void startNew(Context source) {
        Intent intent = new Intent(source, FavoriteAddressActivity.class);
        intent.putExtra("display_type", DisplayType.NEW.ordinal());
        source.startActivity(intent);
    }

    /**
     * Starts from the confirmed address, then copies the id and stored name from `selected`, and
     * overrides the name with the trimmed input. favoriteId is whatever the last
     * onFavoriteAddressSaved supplied. Success goes to onFavoriteSaved directly, without the extra
     * analytics call that creation makes.
     */
    private void updateFavorite(AddressBeforeCreating current) {
        SavedAddress updated = new SavedAddress(current);
        updated.setId(selected.getId());
        updated.setName(selected.getName());
        if (nameInput.getText() != null) {
            updated.setName(nameInput.getText().toString().trim());
        }

        Disposable d = SavedAddressesProvider.getInstance()
                .editFavorite(updated, favoriteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onFavoriteSaved(), error -> onSaveError(error));

        disposables.add(d);
        changed = true;
    }

    private void resetPinOnEnd() {
        pinView.fillContainer();
    }

    /**
     * Central layout switch driven by displayType. LIST hides the keyboard and pin, resets the
     * camera to the default position, clears errors and closes the editor. NEW selects the search
     * tab first, which re-runs applyTab, then clears errors and builds the editor.
     */
    private void applyMode() {
        if (displayType == DisplayType.LIST) {
            hideKeyboard(nameInput);
            showListMode();
            if (pinView != null) {
                if (!pinView.isPinHidden()) {
                    pinView.hidePin(false);
                }
                pinView.setVisibility(View.GONE);
            }
            if (mapView != null) {
                MapGeoPosition cameraPosition = MapSettings.getInstance().createMapCamera();
                mapView.moveCameraTo(cameraPosition, false);
            }
            setErrorMessage(null);
            if (addressList != null) {
                addressList.hideEditor();
            }
            addButton.setEnabled(true);
        } else if (displayType == DisplayType.NEW) {
            selectTab(tabLayout.getTabAt(0));
            setErrorMessage(null);
            addButton.setEnabled(true);
            showNewMode();
        }

        // Both modes enable the add button; in NEW mode showNewMode may disable it again.
        topBar.fillContainer();
    }

    /**
     * Animates the camera to the edited address and, if the pin is hidden, shows it and refreshes
     * it once the show finishes.
     */
    private void showMapPosition(MapGeoPosition pos) throws Exception {
        mapView.moveCameraTo(pos, true);
        if (pinView != null && pinView.isPinHidden()) {
            pinView.showPin(this::resetPinOnEnd);
        }
    }

    /**
     * Second, later animated move toward the same point, used as the final step of the map-tab
     * delay chain.
     */
    private void moveMapTo(MapGeoPosition pos) throws Exception {
        mapView.moveCameraTo(pos, true);
    }

    /**
     * Jumps to the default camera without animation when there is no edited address.
     */
    private void moveMapToGps(MapGeoPosition pos) throws Exception {
        mapView.moveCameraTo(pos, false);
    }

    private void resetPinOnTabSwitch() {
        pinView.fillContainer();
    }

    /**
     * Labels depend on `selected`: null means adding, otherwise updating. The name is prefilled
     * only when both an edited address and `selected` exist. The limit check runs on every entry.
     * For example, with a limit of 10 and 10 loaded favorites, it logs the error and shows the
     * limit message, which also disables the add button.
     */
    private void showNewMode() {
        TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);

        if (selected == null) {
            addButton.setText(R.string.favorite_addr_activity_new_addr_add);
            topBar.setTitle(getString(R.string.favorite_addr_activity_add_new_addr));
        } else {
            addButton.setText(R.string.deprecated_version_dialog_negative_btn);
            topBar.setTitle(getString(R.string.favorite_addr_activity_update_addr));
        }
        tabLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        addressList.fillContainer();
        addressList.setViewExpanded(true);
        titleGroup.setVisibility(View.VISIBLE);

        if (SavedAddressesProvider.getInstance().getEditedAddress() != null) {
            if (selected != null) {
                nameInput.setText(selected.getName());
            }
        }

        // check list size
        if (addresses != null && addresses.size() >= SavedAddressesProvider.getInstance().getFavoritesLimit()) {
            Exception exception = new Exception("Favorites list limit reached");
            AppLogger.getInstance().logCaughtError(exception);
            showError(errorMessageRes(exception));
        }
    }

    /**
     * Hides the progress bar, logs the error and maps its message to text through errorMessageRes.
     */
    private void onSaveError(Throwable throwable) {
        setLoading(false);
        AppLogger.getInstance().logCaughtError(throwable);
        showError(errorMessageRes(throwable));
    }

    private void resetPinDelayed() {
        pinView.fillContainer();
    }

    /**
     * Adds the added-favorite analytics event after the shared success path in onFavoriteSaved.
     */
    private void onSaveSuccess() {
        onFavoriteSaved();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
        Analytics.getInstance().onFavoriteAdded();
    }

    /**
     * Returns to the list and clears the name field and the provider's edited address. It then
     * reloads from the provider so the list reflects the saved change, and refreshes shortcuts on
     * API 25 and later.
     */
    private void onFavoriteSaved() {
        selected = null;
        displayType = DisplayType.LIST;
        applyMode();
        clearSelection();
        loadFavorites();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
    }

    /**
     * Three outcomes: while a search runs, only the request progress is shown. With an edited
     * address and no search, the pin is refreshed and then shows progress. With neither, nothing
     * happens.
     */
    private void updatePinVisibility() {
        if (SavedAddressesProvider.getInstance().getEditedAddress() == null || AddressSearch.getInstance().isSearching()) {
            if (!AddressSearch.getInstance().isSearching()) {
                return;
            }
        } else {
            pinView.fillContainer();
        }
        pinView.showRequestProgress();
    }

    /**
     * Walks the TabLayout's first child, the strip holding the tab views. Every TextView inside
     * the tab at the given index is made bold, and all others go back to normal.
     */
    private void highlightTab(int index) {
        ViewGroup layout = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = layout.getChildCount();

        for (int i = 0; i < tabCount; i++) {
            ViewGroup tab = (ViewGroup) layout.getChildAt(i);
            int tabChildCount = tab.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                View tabChild = tab.getChildAt(j);
                if (tabChild instanceof TextView) {
                    ((TextView) tabChild).setTypeface(null,
                            (i == index) ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Ignored outside NEW mode. With entrances mandatory, entrance "2" and name "Home" enable the
     * button and clear the error. An empty entrance disables it and leaves the message. Without
     * that rule, only the name decides.
     */
    private void onMapAddressChanged(String address) {
        if (displayType != DisplayType.NEW) {
            return;
        }

        mapAddressText = address;
        if (OrderManager.getInstance().isEntranceMandatory()) {
            boolean canActivate = !TextUtils.isEmpty(mapAddressText) && !TextUtils.isEmpty(nameText);
            addButton.setEnabled(canActivate);
            if (canActivate) {
                setErrorMessage(null);
            }
        } else {
            addButton.setEnabled(!TextUtils.isEmpty(nameText));
        }
    }

    /**
     * Runs one debounce interval after the finger lifts. A hidden pin comes back only when a
     * search is running or an address is being edited, and a visible pin switches to showing
     * request progress.
     */
    private void onPinIdle() {
        if (pinView.isPinHidden()) {
            if (AddressSearch.getInstance().isSearching() || SavedAddressesProvider.getInstance().getEditedAddress() != null) {
                pinView.showPin(this::updatePinVisibility);
            }
        } else {
            pinView.showRequestProgress();
        }
    }

    /**
     * Also resets the provider's shared edited address, so the next editor session starts empty,
     * and reopens the search view's editor.
     */
    private void clearSelection() {
        selected = null;
        nameInput.setText(null);
        SavedAddressesProvider.getInstance().setEditedAddress(null);
        if (addressList != null) {
            addressList.showEditor();
        }
    }

    /**
     * The three arrays are matched by index, so the search tab is 0 and the map tab is 1, which
     * isMapTabSelected and onSaveClicked rely on. The tabs stay hidden until NEW mode shows them.
     */
    private void setupTabs() {
        tabLayout.setVisibility(View.GONE);

        String[] names = new String[]{
                getResources().getString(R.string.addresses_tabs_title_search),
                getResources().getString(R.string.select_address_from_map_label)
        };
        String[] tags = new String[]{
                "manual",
                "map"
        };
        Drawable[] icons = new Drawable[]{
                ContextCompat.getDrawable(this, R.drawable.ic_history),
                ContextCompat.getDrawable(this, R.drawable.ic_nearest)
        };
        tabLayout.addTabs(names, tags, icons);
        tabLayout.addOnTabSelectedListener(this);
        selectTab(tabLayout.getTabAt(0));
        highlightTab(0);
    }

    /**
     * Wraps removeFavorite in a method that declares Exception so it can serve as the Rx
     * completion action in onDeleteClick.
     */
    private void removeFavoriteAt(final int itemIndex) throws Exception {
        removeFavorite(itemIndex);
    }

    /**
     * Clicking the top bar goes through onBackClicked to the same handling as the system back
     * button.
     */
    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(MarkerColor.WHITE);
        topBar.setBackBackgroundType(MarkerColor.WHITE);
        topBar.applyLargeTitleStyle();
        topBar.fillContainer();
        topBar.setClickListener(this::onBackClicked);
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        topBar.makeTitleSingleLine();
        topBar.fillContainer();
    }

    /**
     * Runs only when shortcuts are enabled by both the order settings and the app settings. It
     * fetches a fresh favorites list each time and builds the shortcut list into a new ArrayList
     * per call.
     */
    private void updateShortcuts() {
        if (OrderManager.getInstance().areShortcutsEnabled() && !AppSettings.getInstance().isShortcutsDisabled()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcutInfos = new ArrayList<>();

            Disposable d = SavedAddressesProvider.getInstance()
                    .getFavorites()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(savedAddresses -> publishShortcuts(shortcutInfos, shortcutManager, savedAddresses), AppLogger.getInstance()::logCaughtError);

            disposables.add(d);
        }
    }

    private void resetPinOnMove() {
        pinView.fillContainer();
    }

    /**
     * Initial label for LIST mode. The click handler chooses between opening the editor and
     * saving.
     */
    private void setupAddButton() {
        addButton.setText(R.string.favorite_addr_activity_add_new_addr);
        addButton.setOnClickListener(this::onAddClicked);
    }

    /**
     * Copies the clicked favorite into the provider's edited-address slot and keeps it as
     * `selected`. That makes onSaveClicked treat the next save as an update, and showNewMode show
     * update labels and prefill the name.
     */
    private void onItemClick(int position) {
        SavedAddress clickedAddress = addresses.get(position);
        AddressBeforeCreating source = new AddressBeforeCreating(clickedAddress);

        SavedAddressesProvider.getInstance().setEditedAddress(source);
        selected = clickedAddress;

        changed = true;

        displayType = DisplayType.NEW;
        applyMode();
        logOpenEvent();
    }

    /**
     * A null or empty result only shows the empty message. The previous `addresses` and adapter
     * items are left as they were.
     */
    private void onFavoritesLoaded(List<SavedAddress> list) {
        setLoading(false);
        if (list != null && !list.isEmpty()) {
            addresses = list;
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        } else {
            showEmptyList();
        }
    }

    private void focusName() {
        nameInput.requestFocus();
    }

    /**
     * The shortcut opens InitialActivity with the favorite id as a long extra under "FAVORITE_ID",
     * starting a new task.
     */
    private Intent buildShortcutIntent(long id) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", id);
        return intent;
    }

    /**
     * Matches the exact error message text. For example, "Favorites list limit reached", as thrown
     * in showNewMode, gives the limit message. Null, empty or unknown messages give the generic
     * message.
     */
    private int errorMessageRes(Throwable error) {
        if (error == null || error.getMessage() == null || error.getMessage().isEmpty()) {
            return R.string.dialog_about_unable_to_cancel_order_title;
        }

        switch (error.getMessage()) {
            case "Item with the same name exists":
                return R.string.favorite_addr_activity_name_exists_error_msg;
            case "Favorites list limit reached":
                return R.string.favorite_addr_activity_limit_reached_error_msg;
            default:
                return R.string.dialog_about_unable_to_cancel_order_title;
        }
    }

    /**
     * Turns off geocoding from the map's position while the search tab is active. A press on the
     * map in onMapTouch turns it back on.
     */
    private void showAddressMode() {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(false);
        }
        titleGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.map_container).setVisibility(View.GONE);

        if (pinView != null) {
            pinView.hidePin(false, this::hidePinView);
        }
        if (addressList != null) {
            addressList.fillContainer();
        }
    }

    /**
     * With an edited address: after 300 ms the camera animates there and the pin appears, and
     * after another 300 ms a second animated move follows. Without one, only a GoogleMapView jumps
     * to the default camera after 100 ms. Other map types return before any timer starts. Each
     * timer is added to `disposables`.
     */
    private void showMapMode() {
        hideKeyboard(nameInput);
        titleGroup.setVisibility(View.GONE);
        if (pinView != null) {
            pinView.hidePin(false);
            pinView.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.map_container).setVisibility(View.VISIBLE);
        if (mapView == null) {
            return;
        }

        mapView.subscribeToAddressUpdates();

        final AddressBeforeCreating address = SavedAddressesProvider.getInstance().getEditedAddress();
        Disposable d;
        if (address != null) {
            MapGeoPosition pos = new MapGeoPosition(address.getLatitude(), address.getLongitude());

            d = Completable.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> showMapPosition(pos))
                    .delay(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> moveMapTo(pos), AppLogger.getInstance()::logCaughtError);

        } else {
            if (!(mapView instanceof GoogleMapView)) {
                return;
            }

            MapGeoPosition pos = MapSettings.getInstance().createMapCamera();

            d = Completable.timer(100L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> moveMapToGps(pos), AppLogger.getInstance()::logCaughtError);

        }
        disposables.add(d);
    }

    /**
     * Coloring, layout and analytics all follow the tab tag, not its position.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabLayout.setTabColored(tab, true);

        // update ui to match the tab selected
        applyTab(tab.getTag());
        logTabEvent(tab);
    }

    /**
     * Returns the tab to its uncolored look.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabColored(tab, false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Brings the pin back if it was hidden, then refreshes it.
     */
    @Override
    public void onPreScreenCrewsShown() {
        if (pinView.isPinHidden()) {
            pinView.showPin(this::resetPinOnMove);
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition newGeopos) {

    }

    /**
     * Clears the shared edited address and lets the search view redraw without it.
     */
    @Override
    public void onFavoriteAddressEdit() {
        SavedAddressesProvider.getInstance().setEditedAddress(null);
        if (addressList != null) {
            addressList.refresh();
        }
    }

    /**
     * Shows the search view's progress only while editing.
     */
    @Override
    public void onAddressSearchStarted() {
        if (displayType == DisplayType.NEW) {
            if (addressList != null) {
                addressList.setProgressBarVisibility(true);
            }
        }
    }

    /**
     * In the map tab, a hidden pin is shown and then refreshed, while a visible pin is refreshed
     * after 250 ms. The search view is refilled and its progress hidden either way.
     */
    @Override
    public void onAddressSearchFinished() {
        if (displayType == DisplayType.NEW) {
            if (pinView != null && isMapTabSelected()) {
                if (pinView.isPinHidden()) {
                    pinView.showPin(this::resetPinOnTabSwitch);
                } else {
                    new Handler().postDelayed(this::resetPinDelayed, 250L);
                }
            }
            if (addressList != null) {
                addressList.fillContainer();
                addressList.setProgressBarVisibility(false);
            }
        }
    }

    @Override
    public void onMapIdle() {
    }

    @Override
    public void onAddressResolved() {
    }

    @Override
    public void onMapInteraction() {
    }

    @Override
    public void onMapTap(MotionEvent event) {

    }

    @Override
    public void onMapLongPress(MotionEvent event) {

    }

    /**
     * A press cancels any pending onPinIdle, hides the pin with animation, and re-enables
     * geocoding and address updates. A release schedules onPinIdle after the debounce. Every
     * event, including moves, is then forwarded to the map container.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        if ((pinView != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            if (handler != null && pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                handler = null;
                pendingRunnable = null;
            }

            if (!pinView.isPinHidden()) {
                pinView.hidePin(true);
            }

            if (mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                mapView.subscribeToAddressUpdates();
            }
        } else if ((pinView != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
            handler = new Handler();

            pendingRunnable = this::onPinIdle;
            handler.postDelayed(pendingRunnable, PENDING_ACTION_DEBOUNCE_MS);
        }

        findViewById(R.id.map_container).dispatchTouchEvent(event);
    }

    @Override
    public void onMarkerSelected(MapMarkerDescriptor crewMarkerDescriptor) {
    }

    /**
     * The row is removed locally only after the provider confirms the delete, using the index the
     * adapter reported. A failure shows the generic error.
     */
    @Override
    public void onDeleteClick(final SavedAddress address, final int itemNumber) {
        Disposable d = SavedAddressesProvider.getInstance().deleteFavorite(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> removeFavoriteAt(itemNumber), error -> handleCancelError(error));

        disposables.add(d);
        changed = true;
    }

    /**
     * While editing, back closes the editor and returns to the list instead of leaving. From the
     * list, the search view's edited address is applied, a result is set if a caller is waiting,
     * and the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (displayType == DisplayType.NEW) {
            clearSelection();
            displayType = DisplayType.LIST;
            applyMode();
        } else {
            if (addressList != null) {
                addressList.applyEditedAddress();
            }
            if (getCallingActivity() != null) {
                finishWithResult();
            }
            super.onBackPressed();
        }
    }

    /**
     * Only sets the result. The screen is finished by super.onBackPressed afterwards.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("change", changed);
        setResult(RESULT_OK, intent);
    }

    /**
     * Order matters: views are bound before any setup, tabs and the map exist before setupRecycler
     * may call applyMode, and the progress bar stays visible until the first load answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_addressees);

        readDisplayType();
        bindViews();
        setupTopBar();
        setupNameWatcher();
        setupTabs();
        setupPin();
        setLoading(true);
        setupAddButton();
        setupNewAddressHeader();
        initMap();
        initTouchLayer();
        setupRecycler();
        loadFavorites();
        logFavoritesOpenEvent();
        subscribeEntranceChanges();
    }

    /**
     * Disposing first keeps pending Rx results from reaching views being torn down. The map's
     * subscriptions and listener are released before the reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        if (addressList != null) {
            addressList.resumeSubscriptions();
        }
        if (mapView != null) {
            mapView.releaseSubscriptions();
            mapView.setListener(null);
        }
        mapView = null;
        setErrorMessage(null);
        super.onDestroy();
    }

    /**
     * Cancels a waiting onPinIdle so it does not run while paused. It also drops the map's address
     * subscription when the map tab is active in NEW mode, which onResume restores under the same
     * condition.
     */
    @Override
    protected void onPause() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }

        if (mapView != null) {
            if (displayType == DisplayType.NEW && isMapTabSelected()) {
                mapView.disposeAddressSubscription();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mapView != null) {
            if (displayType == DisplayType.NEW && isMapTabSelected()) {
                mapView.subscribeToAddressUpdates();
            }
        }

        logScreenOpen();
    }

    /**
     * Receives the address the user confirmed. The id and date of an already-selected favorite are
     * carried over, so the next save stays an update. Confirming an address clears any error and
     * enables the add button.
     */
    @Override
    public void onFavoriteAddressSaved(AddressBeforeCreating addressBeforeCreating) {
        SavedAddress address = new SavedAddress(addressBeforeCreating);
        this.favoriteId = addressBeforeCreating.getFavoriteId();
        if (this.selected != null && this.selected.getId() != null) {
            address.setId(this.selected.getId());
            address.setDate(this.selected.getDate());
        }
        this.selected = address;
        this.addButton.setEnabled(true);
        this.setErrorMessage(null);
    }

    /**
     * Ordinals must stay LIST = 0 and NEW = 1, because startNew stores the ordinal and fromInt
     * maps it back by number.
     */
    private enum DisplayType {
        LIST,
        NEW;

        static DisplayType fromInt(int value) {
            switch (value) {
                case 1:
                    return NEW;
                case 0:
                default:
                    return LIST;
            }
        }
    }
}
