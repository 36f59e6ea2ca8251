package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.activities.base.OrderCheckActivity;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.createorder.MapViewFactory;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuTabsView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;

/**
 * The main screen: the side menu, the map with the pin and the order panel (MainMenuView), where
 * a new order is put together.
 */
public class MainActivity extends OrderCheckActivity implements MainMenuView.MainMenuListener, BaseMapView.MapListener {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable crewsPolling;
    private MainMenuView mainMenuView;
    private BaseMapView mapView;
    /** The draft that the panel showed when another screen came over it. */
    private OrderModel shownDraft;

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static void start4(Context context) {
        start(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMode(MenuActivity.MenuMode.MAIN_ACTIVITY);
        setupMenu(R.layout.activity_main);

        // The map behind the order panel; without a configured map the panel works alone.
        mapView = new MapViewFactory().create(this, this);
        if (mapView != null) {
            attachMapView(R.id.map_container, mapView);
            // The pin picks the departure (when the user moves the map); the map draws as soon as the crews come in.
            mapView.setAddressTypeToSelectByMoving(AddressSelectionType.DEPARTURE);
            mapView.setMarkersDisplayingType(OrderManager.getInstance().isPreScreenEnabled()
                    ? MarkersDisplayType.PRE_SCREEN_CREWS : MarkersDisplayType.MAIN_SCREEN_CREWS);
            mapView.markMapLoaded();
        }

        // The order panel shows the selected payment: a fresh install starts on the default one.
        PaymentManager.getInstance().preparePayment();
        mainMenuView = new MainMenuView(this);
        mainMenuView.setListener(this);
        mainMenuView.setDisplayingType(OrderManager.getInstance().isPreScreenEnabled()
                ? OrderFlowStep.PRE_SCREEN : OrderFlowStep.NOTHING_SELECTED);
        attachView(R.id.main_menu_container, mainMenuView);
        // Each new price shows on the Order button (the crew tiles take it themselves).
        disposables.add(OrderManager.getInstance().getPreliminaryInfoObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> mainMenuView.getTabsAndButtonView().updateFooterIfReady(),
                        AppLogger.getInstance()::logCaughtError));
        // The address panel lifts its map button by the part of this height the window hides (the keyboard).
        View content = findViewById(android.R.id.content);
        content.post(() -> { if (mainMenuView != null) mainMenuView.setScreenHeight(content.getHeight()); });
        useShortcutFavorite();
    }

    /** Started from a launcher shortcut of a favourite (InitialActivity kept its id): it becomes the departure. */
    private void useShortcutFavorite() {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        long favoriteId = provider.getSavedCount();
        if (favoriteId <= 0) {
            return;
        }
        provider.clearAddresses();
        disposables.add(provider.getAddressById(favoriteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onShortcutFavoriteLoaded, AppLogger.getInstance()::logCaughtError));
    }

    private void onShortcutFavoriteLoaded(SavedAddress favorite) {
        OrderManager.getInstance().setDepartureAddress(new AddressBeforeCreating(favorite));
        if (mainMenuView != null) {
            mainMenuView.onSelectionChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A card was added from the payment card: the card shows its loading row until the server's cards have it.
        if (requestCode == AddCardActivity.REQUEST_CODE && resultCode == RESULT_OK && mainMenuView != null) {
            mainMenuView.startAddingCard();
        }
    }

    @Override
    public void onBackPressed() {
        // The order panel steps back first (for example from address selection); the screen
        // closes only when the panel has nothing to go back from.
        if (mainMenuView != null && mainMenuView.handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Back from another screen, the panel is rebuilt from the draft (an order's screen may have
     * emptied it, a reset payment starts on the default) with the count of active orders: at the
     * limit its footer leads to the list of orders.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (PaymentManager.getInstance().getOptions().isPaymentTypeInvalid()) {
            PaymentManager.getInstance().getOptions().setDefaultPayment();
        }
        // An order made or opened from here takes the draft with it: the panel starts anew, as at the first start.
        if (mainMenuView != null && OrderManager.getInstance().getDraft() != shownDraft) {
            mainMenuView.resetMenuState();
        } else if (mainMenuView != null) {
            mainMenuView.fillContainer();
            mainMenuView.showComboAddresses(); // favourites added meanwhile are listed in the address field
        }
    }

    @Override
    protected void onStop() {
        shownDraft = OrderManager.getInstance().getDraft();
        super.onStop();
    }

    /**
     * While the screen shows, the crews around the departure are polled: they are the available
     * crews that the order checks read, and the crews that the map draws.
     */
    @Override
    protected void onResume() {
        super.onResume();
        crewsPolling = CrewRepository.getInstance().reloadAvailableCrews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> {
                    CrewRepository.getInstance().updateCrews(crews);
                    if (mapView != null) {
                        mapView.fillContainer();
                    }
                }, AppLogger.getInstance()::logCaughtError);
    }

    @Override
    protected void onPause() {
        if (crewsPolling != null) {
            crewsPolling.dispose();
        }
        super.onPause();
    }

    /** A history order repeated or reused comes back as the draft's route: the order panel shows it. */
    @Override
    protected OrdersHistoryActivity.Callback getOrdersHistoryCallback() {
        return () -> {
            if (mainMenuView != null) {
                mainMenuView.fillContainer();
            }
        };
    }

    /** What a referral link brings to the order shows in the order panel (its price comes as every new price does). */
    @Override
    protected void processPendingReferral() {
        super.processPendingReferral();
        if (mainMenuView != null) {
            mainMenuView.fillContainer();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        if (mainMenuView != null) {
            mainMenuView.release();
            mainMenuView = null;
        }
        if (mapView != null) {
            mapView.releaseSubscriptions();
            mapView = null;
        }

        super.onDestroy();
    }

    // MainMenuView.MainMenuListener

    @Override
    public void onDataChanged(MarkersDisplayType type) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(type);
        }
    }

    @Override
    public void onHeightChanged(int height) {
        if (mapView != null) {
            mapView.setBottomPadding(height);
        }
    }

    @Override
    public void onAddressTypeSelected(AddressSelectionType type) {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(type);
        }
    }

    /**
     * The panel has checked the order (sign-in, service area, steps left) and the pre-order checks of
     * OrderCheckActivity pass (addresses, limits, phone, bonuses): the draft is sent to the server,
     * and the created order is followed on the active order screen.
     */
    @Override
    public void onOrderCreateRequested() {
        validateOrderCreation(canProceed -> {
            if (canProceed) {
                createCheckedOrder();
            }
        });
    }

    private void createCheckedOrder() {
        disposables.add(OrderManager.getInstance().createOrderAsync()
                .flatMap(this::saveOrderAddresses)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCreateResponse, this::onOrderCreateError));
    }

    /** A created order's addresses join the recent addresses before the order's screen opens. */
    private Single<OrderForCreatingResponse> saveOrderAddresses(OrderForCreatingResponse response) {
        if (!response.isCreated()) {
            return Single.just(response);
        }
        return SavedAddressesProvider.getInstance()
                .saveOrderAddresses(OrderManager.getInstance().getDraft().getFilledAddresses(), response)
                .onErrorReturnItem(response);
    }

    private void onOrderCreateResponse(OrderForCreatingResponse response) {
        if (response.isCreated()) {
            SelectCrewActivity.start(this, null);
        } else {
            showOrderCreateError(response.getMessage());
        }
    }

    private void onOrderCreateError(Throwable error) {
        AppLogger.getInstance().logCaughtError(error);
        showOrderCreateError(error instanceof ZenreNixApi.RefusedException
                ? ((ZenreNixApi.RefusedException) error).reason : error.getMessage());
    }

    private void showOrderCreateError(String message) {
        if (mainMenuView != null) {
            mainMenuView.refreshTabsState();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(TextUtils.isEmpty(message)
                        ? getString(R.string.available_crews_status_create_order_error_message) : message)
                .setPositiveButton(R.string.app_ok, null)
                .show();
    }

    @Override
    public void onDetailShown(MainMenuTabsView tabsView) {
    }

    @Override
    public void onDetailHidden(MainMenuTabsView tabsView) {
    }

    @Override
    public void onMapSearchShown() {
    }

    @Override
    public void onAddressChanged(AddressSelectionType type, String cityId) {
    }

    @Override
    public void onAddressSelected(AddressSelectionType type) {
    }

    @Override
    public void onAddressPicked() {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onAddressEditingDone() {
    }

    @Override
    public void onDetailsRequested() {
    }

    @Override
    public void onOrderCleared() {
    }

    @Override
    public void onCrewTypeChanged() {
    }

    @Override
    public void onArrivalSuggested() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onFormFilled() {
    }

    @Override
    public void onPanelOpened() {
    }

    @Override
    public void onAddressSelected() {
    }

    @Override
    public void onDisplayingTypeChanged(OrderFlowStep mDisplayingType) {
    }

    @Override
    public void onEditingStarted() {
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
    }

    @Override
    public void onCrewGroupShown() {
    }

    @Override
    public void onCrewTypeSelected() {
    }

    @Override
    public void onLayoutReady() {
    }

    @Override
    public void animateButtons(View oldButton, View newButton, View floatButton, View[] views, int direction,
                               PropertyAnimator.FinishCallback finishAnimationCallback) {
        if (finishAnimationCallback != null) {
            finishAnimationCallback.onFinished();
        }
    }

    @Override
    public void animateTabs(View tabsContainer, View oldTabsView, View newTabsView, View[] tabsList, int newTabsViewWidth,
                            int oldTabsViewWidth, PropertyAnimator.FinishCallback finishAnimationCallback) {
        if (finishAnimationCallback != null) {
            finishAnimationCallback.onFinished();
        }
    }

    @Override
    public void onBottomChanged() {
    }

    @Override
    public void onAddingEntranceStarted() {
    }

    @Override
    public void onAddressesRequested() {
    }

    @Override
    public void onRegisterTrafficJamView() {
    }

    @Override
    public void onUnregisterTrafficJamView() {
    }

    @Override
    public void onPaymentChanged() {
    }

    @Override
    public void onDone() {
    }

    /**
     * The special-transport request is complete: it is sent as a new bundle of the client, and the
     * bundle is followed on its status screen.
     */
    @Override
    public void onSpecialTransportRequestMade() {
        AppSettings settings = AppSettings.getInstance();
        disposables.add(settings.createBundle(OrderManager.getInstance().getDraft())
                .flatMap(id -> settings.loadBundles().map(bundles -> id))
                .flatMap(id -> AccountHolder.getInstance().loadClientInfo().map(clients -> id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundleCreated, this::onOrderCreateError));
    }

    private void onBundleCreated(long bundleId) {
        AppSettings settings = AppSettings.getInstance();
        settings.setCurrentBundleId(bundleId);
        for (OrderBundle bundle : settings.getBundles().keySet()) {
            if (bundle.getId() == bundleId) {
                settings.setCurrentBundle(bundle);
            }
        }
        settings.clearDraftOrder();
        if (mainMenuView != null) {
            mainMenuView.resetMenuState();
        }
        BundlesStatusActivity.start(this);
    }

    // BaseMapView.MapListener

    @Override
    public void onPreScreenCrewsShown() {
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
    }

    @Override
    public void onAddressSearchStarted() {
    }

    /** The pin gave the departure: the order panel shows it, and the map's departure marker moves to it. */
    @Override
    public void onAddressResolved() {
        if (mainMenuView != null) {
            mainMenuView.onSelectionChanged();
        }
        if (mapView != null) {
            mapView.fillContainer();
        }
    }

    /** The user touched the map: the move that follows gives the address under the pin. */
    @Override
    public void onMapInteraction() {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(true);
        }
    }

    @Override
    public void onMarkerSelected(MapMarkerDescriptor marker) {
    }

    @Override
    public void onAddressSearchFinished() {
    }

    @Override
    public void onMapIdle() {
    }
}
