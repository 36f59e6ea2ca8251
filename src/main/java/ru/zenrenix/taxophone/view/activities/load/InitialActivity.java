/*
 * Runs the launch screen: it waits for startup data, picks the first screen to open, then finishes
 * itself. onCreate watches the server connection, starts a dynamic-link lookup and starts a
 * location check; the lookup ends by emitting into dynamicLinkDone, and the location check ends
 * through finishLoading, which emits into loadingFinished. loadInitialData loads VTM groups and
 * passes control to onAppStartedSelectScreen, which either sends the user to city, VTM or news
 * screens or calls startStartupChain. That chain waits for the zip of config initialization and
 * the two subjects, then for the login and data states. onStartupDataReady then routes to auth,
 * bundle status, orders, news, guides, privacy or the main screen.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.ResendTimer;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;
import ru.zenrenix.taxophone.domain.launch.LaunchDataProvider;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.location.LocationPreferences;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.fragments.dialogs.BlackListDialog;
import ru.zenrenix.taxophone.fragments.dialogs.InfoDialog;
import ru.zenrenix.taxophone.fragments.dialogs.WarningDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ClipboardHelper;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderIdValidationActivity;

/**
 * Also serves as the listener for the info, warning and blacklist dialogs, so their button
 * callbacks (opening URLs, the market page, closing, retrying) are implemented here.
 */
public class InitialActivity extends OrderIdValidationActivity implements InfoDialog.Listener, WarningDialog.Listener, BlackListDialog.Listener {
    /**
     * Emits true once the dynamic-link lookup has completed, whether or not a link was found, or
     * at once when there is no intent; the startup chain is zipped on it and cannot proceed until
     * it emits.
     */
    private final BehaviorSubject<Boolean> dynamicLinkDone = BehaviorSubject.create();
    /**
     * Emits true from finishLoading only, which the finished flag guards, so it emits at most once
     * per activity instance.
     */
    private final BehaviorSubject<Boolean> loadingFinished = BehaviorSubject.create();
    /**
     * Never reset after being set, so the location stage can finish only once; the timeout and
     * coordinate handlers also read it to decide whether to log.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private Disposable stateDisposable;
    /**
     * Handle of the two-second location timeout; it is disposed when coordinates arrive so the
     * timeout handler does not also run.
     */
    private Disposable timerDisposable;
    private Disposable locationDisposable;

    /**
     * On API 23 and above, the location wait needs both the runtime permission and enabled
     * location; below that, only enabled location is checked. When the check passes, a location
     * request races a 2000 ms timer and whichever comes first ends the stage; otherwise the stage
     * ends immediately, so readiness is not held up by an unavailable GPS.
     */
    private void checkLocationAndLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasLocationPermission() && isLocationEnabled()) {
                requestLocationIfNeeded();
                startLoadTimer();
            } else {
                AppLogger.getInstance().debugWithTag(getClass(), "Initial_load", "gps disabled");
                disposeTimer();
                finishLoading();
            }
        } else {
            if (isLocationEnabled()) {
                requestLocationIfNeeded();
                startLoadTimer();
            } else {
                AppLogger.getInstance().debugWithTag(getClass(), "Initial_load", "gps disabled");
                disposeTimer();
                finishLoading();
            }
        }
    }

    /**
     * Returns 1 only when the push payload has "is_action" equal to "true" in any letter case, for
     * example "TRUE" gives 1 and "yes" gives -1; a null or empty payload also gives -1. The result
     * is passed as the NewsActivity mode.
     */
    private int getActionFlag() {
        Map<String, String> payload = PushProvider.getInstance().getPayload();
        if (payload == null || payload.isEmpty()) {
            return -1;
        } else {
            String isAction = payload.get("is_action");
            return (isAction != null && isAction.equalsIgnoreCase("true")) ? 1 : -1;
        }
    }

    /**
     * Returns 1 only when there is no auth session but isSessionValid is true, otherwise -1. Its
     * one caller runs only when a session exists or is valid, so there it separates those two
     * cases.
     */
    private int getNewsMode() {
        if (AuthManager.getInstance().hasAuthSession()) {
            return -1;
        } else if (AuthManager.getInstance().isSessionValid()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Disposes the timer first so onLoadTimeout cannot fire afterwards; finishLoading is a no-op
     * if the timer already won, and the log line is skipped in that case.
     */
    private void onCoordsObtained() {
        if (!finished.get()) {
            AppLogger.getInstance().debugWithTag(getClass(), "Initial_load", "exit by coords obtained");
        }

        disposeTimer();
        finishLoading();
    }

    /**
     * Runs after 2000 ms when no coordinates arrived in time, so startup continues without a
     * location.
     */
    private void onLoadTimeout() {
        if (!finished.get()) {
            AppLogger.getInstance().debugWithTag(getClass(), "Initial_load", "exit by timer");
        }

        finishLoading();
    }

    private void hideProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * Copies the provider's current VTM group into AppConfig so later startup steps read it from
     * the config.
     */
    private void saveCurrentVtmGroup() {
        VtmGroup currentVtmGroup = VtmGroupProvider.getInstance().getCurrentGroup();
        AppConfig.getInstance().setVtmGroup(currentVtmGroup);
    }

    private void setProgressBarBackground() {
        ((ProgressBar) findViewById(R.id.progress_bar)).setBackgroundColor(getSplashBackgroundColor());
    }

    /**
     * Only a false state or an error is acted on; a true state does nothing here. The handle is
     * kept in stateDisposable and released in onDestroy.
     */
    private void observeConnectionState() {
        stateDisposable = AppConfig.getInstance().observeServerConnection()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnectionStateChanged, this::onConnectionError);
    }

    /**
     * Returns true when it has navigated or asked to restart, telling the caller to stop routing;
     * false means nothing was taken from the push. An already handled push yields false at once. A
     * required VTM change is marked as done before the restart prompt, so a later pass does not
     * prompt again.
     */
    private boolean handlePendingOrder() {
        if (PushProvider.getInstance().isHandled()) {
            return false;
        }
        if (PushProvider.getInstance().isVtmChangeRequired() && !PushProvider.getInstance().isVtmChanged()) {
            PushProvider.getInstance().setVtmChanged(true);
            confirmRestart(this::restartApp);
            return true;
        } else if (PushProvider.getInstance().hasOrder()) {
            String currentOrderId = PushProvider.getInstance().getOrderId();
            // An order push with an empty id falls through as if there were no order.
            if (TextUtils.isEmpty(currentOrderId)) {
                return false;
            } else {
                // The push order id must be a decimal long here, since it goes straight into
                // Long.parseLong.
                OrderManager.getInstance().refreshOrderById(Long.parseLong(currentOrderId));
                boolean isNews = PushProvider.getInstance().isNewsPush();
                // The news flag and the id are captured before the push order data is cleared, so
                // the same push is not routed a second time.
                PushProvider.getInstance().setOrderId(null);
                PushProvider.getInstance().setOrderState(null);
                openNextScreenAfterOrder(isNews, currentOrderId);
            }

            return true;
        }

        return false;
    }

    /**
     * A null result or a link without a URI simply completes; in every case dynamicLinkDone is
     * emitted so the readiness zip is not blocked.
     */
    private void handleDynamicLink(com.google.firebase.dynamiclinks.PendingDynamicLinkData pendingDynamicLinkData) {
        if (pendingDynamicLinkData != null) {
            Uri deepLink = pendingDynamicLinkData.getLink();
            if (deepLink != null) {
                handleDeepLink(deepLink);
            }
        }

        dynamicLinkDone.onNext(true);
    }

    /**
     * Switches to the VTM group named by the push, resets the config and starts a new
     * InitialActivity, closing this one so startup runs again under the new group.
     */
    private void restartApp() {
        VtmGroupProvider.getInstance().setCurrentGroupId(PushProvider.getInstance().getVtmId());

        AppConfig.getInstance().reset();
        launch(this);
        finish();
    }

    /**
     * A service exception shows the service error, and a ServerClock.SyncException is dropped with
     * neither a log entry nor a dialog. Every other error is logged and shows the connection
     * error.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        if (throwable instanceof VtmGroupProvider.ServiceException) {
            AppLogger.getInstance().logCaughtError(throwable);
            showServiceError(this);
        } else if (!(throwable instanceof ServerClock.SyncException)) {
            AppLogger.getInstance().logCaughtError(throwable);
            super.showConnectionError(this);
        }
    }

    private void onLocationReceived(Location location) {
        onCoordsObtained();
    }

    /**
     * The readiness value is ignored; each emission only triggers a subscription to the login
     * state.
     */
    private ObservableSource<Boolean> loadLoginState(Boolean loaded) throws Exception {
        return getLoginState();
    }

    /**
     * Likewise ignores the login value and switches to the data state, whose value reaches
     * onStartupDataReady.
     */
    private ObservableSource<Boolean> loadDataState(Boolean loaded) throws Exception {
        return getDataState();
    }

    /**
     * Does nothing beyond hiding the progress bar when the data state is false. Otherwise, after
     * the config availability check, it opens auth, handles a pending push order, or routes by
     * counts. For example, 0 orders and 1 bundle whose status has not been shown opens bundle
     * status; 1 order and 0 bundles refreshes that order and routes on it; 2 orders with the
     * status not yet shown opens the order list; any other case falls through to news, guides,
     * privacy or main, in that priority.
     */
    private void onStartupDataReady(AuthManager am, AppSettings settings, OrderManager orderManager,
                                    GuidesProvider gp, Boolean dl) throws Exception {
        hideProgressBar();
        if (dl) {
            if (!AppConfig.isAvailable(getApplicationContext())) {
                showServiceError(this);
                // Returns before logging the launch and before finishing, so the activity stays
                // open behind the service error.
                return;
            }
            // Auth is needed when it is required and the user is not authorized or needs re-auth,
            // or when the intent carries an auth link with non-empty pending auth data.
            if ((am.isAuthRequired() && !am.isAuthorized()) ||
                    (am.isAuthRequired() && am.needsReauth()) ||
                    (am.hasAuthLink(getIntent()) && am.getPendingAuthData() != null && !am.getPendingAuthData().isEmpty())) {
                AuthActivity.start(this);
            } else {
                am.restoreSession();
                am.clearPendingAuth();
                // This push order id may be null; it is passed on only in the single-order branch.
                String orderId = PushProvider.getInstance().getOrderId();
                if (handlePendingOrder()) {
                    // Returns early, so the launch event, the locale check and finish are skipped
                    // here; the handler has already navigated or shown a restart prompt.
                    return;
                }

                int ordersCount = OrderManager.getInstance().getOrdersCount();
                // When bundles are disabled the count is forced to 0, so only the order-based
                // branches can match.
                int bundlesCount = (isBundlesEnabled()) ? settings.getBundlesCount() : 0;
                if (bundlesCount == 1 && ordersCount == 0 && !settings.isBundleStatusShown()) {
                    openBundleStatus();
                } else if (ordersCount == 1 && bundlesCount == 0) {
                    orderManager.refreshOrderById(((Order) orderManager.getOrders().get(0)).getOrderId());
                    openNextScreenAfterOrder(PushProvider.getInstance().isNewsPush(), orderId);
                } else if ((ordersCount >= 1 || bundlesCount >= 1) && !settings.isBundleStatusShown()) {
                    OrdersActivity.open(this);
                } else {
                    hideProgressBar();

                    // News takes precedence when a token exists and a session is present or still
                    // valid; the news-shown mark is set after starting it.
                    if ((am.hasAuthSession() || am.isSessionValid()) && am.hasAuthToken()) {
                        NewsActivity.start(this, true, -1, getNewsMode(), false);
                        am.markNewsShown();
                    } else if (gp.isGuidesEnabled() && (gp.hasUnseenGuides())) {
                        GuidesActivity.start(this, true);
                        Analytics.getInstance().logGuidesOpened();
                    } else if (am.hasAuthToken() && am.isPrivacyVersionChanged()) {
                        PrivacyVersionUpdatedActivity.start(this);
                    } else {
                        MainActivity.start(this);
                    }
                }
            }

            // Applied after the next screen was chosen but before this one finishes.
            if (LocaleManager.getInstance().isLocaleChanged(this)) {
                LocaleManager.getInstance().applyLocale();
            }

            Analytics.getInstance().logAppLaunched();
            finish();
        }
    }

    private void onStartupError(Throwable throwable) throws Exception {
        hideProgressBar();

        if (throwable instanceof ResendTimer.InvalidSessionException) {
            showInvalidSessionError();
        } else if (throwable instanceof ResendTimer.ExpiredException) {
            showSessionExpiredError();
        } else if (throwable instanceof ResendTimer.BlockedException) {
            showBlacklistDialog();
        } else {
            showConnectionError(this);
        }

        AppLogger.getInstance().logCaughtError(throwable);
    }

    /**
     * Exits without navigating when bundles are disabled or none are stored. Otherwise it takes
     * the first non-null key in the map's iteration order, makes it current, and sets the
     * destination from its first address. The shown flag is set before opening the screen, so the
     * next launch routes past bundle status.
     */
    private void openBundleStatus() {
        if (!isBundlesEnabled()) {
            return;
        }

        AppSettings appSettings = AppSettings.getInstance();
        Map<OrderBundle, ?> bundles = appSettings.getBundles();

        if (bundles.isEmpty()) {
            return;
        }

        // opens the status of the first non-null bundle
        for (OrderBundle orderBundle : bundles.keySet()) {
            if (orderBundle == null) {
                continue;
            }

            appSettings.setCurrentBundleId(orderBundle.getId());
            appSettings.setCurrentBundle(orderBundle);

            List<AddressAfterCreating> stops = orderBundle.getAddresses();
            if (stops != null && !stops.isEmpty()) {
                AddressAfterCreating destinationStop = stops.get(0);
                if (destinationStop != null) {
                    OrderManager.getInstance().setDestinationStop(new AddressBeforeCreating(destinationStop));
                }
            }

            appSettings.setBundleStatusShown(true);

            BundlesStatusActivity.start(this);
            finish();
            break;
        }
    }

    /**
     * For an order in progress, editing is turned off. A news push opens crew selection with push
     * data; a non-null id not found locally opens the main screen; anything else opens crew
     * selection. A finished order opens the finish screen. If neither state applies, it returns
     * without finishing, leaving that to the caller.
     */
    private void openNextScreenAfterOrder(boolean isNews, String orderId) {
        if (OrderManager.getInstance().isOrderInProgress()) {
            OrderManager.getInstance().setEditing(false);
            if (isNews) {
                SelectCrewActivity.startWithPushData(this);
            } else if (!hasOrderWithId(orderId) && orderId != null) {
                MainActivity.start(this);
            } else {
                SelectCrewActivity.start(this, null);
            }
        } else if (OrderManager.getInstance().isOrderFinished()) {
            FinishOrderActivity.start(this);
        } else {
            return;
        }
        finish();
    }

    /**
     * Only a lost connection is acted on; the progress bar is hidden so the error is not shown
     * over a spinner.
     */
    private void onConnectionStateChanged(boolean tm3Connected) {
        if (!tm3Connected) {
            showConnectionError(this);
            hideProgressBar();
        }
    }

    private void onConnectionError(Throwable error) {
        showConnectionError(this);
        hideProgressBar();
        AppLogger.getInstance().logCaughtError(error);
    }

    /**
     * Stores the link as the auth URI, ends an existing auth session if logged in, and resets the
     * user session in every case.
     */
    private void handleDeepLink(Uri deepLink) {
        AuthManager authManager = AuthManager.getInstance();
        authManager.setAuthUri(deepLink);
        if (authManager.isLoggedIn()) {
            authManager.clearAuthSession();
        }

        authManager.resetUserSession();
    }

    private void initAppSettings() {
        Analytics.getInstance().initUserProperties();
        Analytics.getInstance().initDeviceProperties();
        Analytics.getInstance().initAppProperties();
        Analytics.getInstance().initLocaleProperties();
        Analytics.getInstance().initNotificationProperties();
    }

    /**
     * Location is requested only when launch data has no start address; otherwise no request is
     * made and the 2000 ms timer alone ends the stage.
     */
    private void requestLocationIfNeeded() {
        if (!LaunchDataProvider.getInstance().hasStartAddress()) {
            requestLocation(this::onLocationReceived, false);
        }
    }

    /**
     * Only positive ids are applied, so both the -1 fallback and a missing extra, which reads as
     * 0, leave the selection untouched.
     */
    private void markFavoriteAddress() {
        long favoriteId = getFavoriteId();
        if (favoriteId > 0) {
            SavedAddressesProvider.getInstance().setSelectedFavoriteId(favoriteId);
        }
    }

    /**
     * The check and set run under a lock on the class object, so even concurrent callers mark
     * location as checked and emit loadingFinished just once per instance.
     */
    private void finishLoading() {
        synchronized (InitialActivity.class) {
            if (!finished.get()) {
                LocationPreferences.getInstance().setLocationChecked(true);
                finished.set(true);
                loadingFinished.onNext(true);
            }
        }
    }

    private void initSettings() {
        if (AuthManager.getInstance().hasAuthToken()) {
            Analytics.getInstance().setAuthorizedUser();
        } else {
            Analytics.getInstance().setAnonymousUser();
        }

        Analytics.getInstance().setCityProperty();
        Analytics.getInstance().setCompanyProperty();
        Analytics.getInstance().setVtmProperty();
        Analytics.getInstance().setServerProperty();
        Analytics.getInstance().setCurrencyProperty();
        Analytics.getInstance().setClientProperty();
    }

    /**
     * The lookup result arrives through a listener bound to this activity, which the Play services
     * Task API runs on the main thread.
     */
    private void handleIntentLinks() {
        Intent intent = getIntent();
        if (intent != null) {
            // A failed lookup (no Play services on the device) counts as a launch without a link.
            com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnCompleteListener(this,
                    task -> handleDynamicLink(task.isSuccessful() ? task.getResult() : null));
        } else {
            // Without an intent there is nothing to look up, so the link stage is completed at
            // once.
            dynamicLinkDone.onNext(true);
        }
    }

    private void showProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Disposes only a live handle and clears the field, so repeated calls, as from onDestroy, are
     * harmless.
     */
    private void disposeLocationSubscription() {
        if (locationDisposable != null && !locationDisposable.isDisposed()) {
            locationDisposable.dispose();
            locationDisposable = null;
        }
    }

    /**
     * Same pattern as the location handle; onCoordsObtained and onDestroy may both call it.
     */
    private void disposeTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    /**
     * Plain start of this activity; restartApp uses it to run startup again.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        context.startActivity(intent);
    }

    /**
     * Does nothing when the company info URL is null.
     */
    @Override
    public void openUrlFromConfig() {
        String url = TaxiCompanyProvider.getInstance().getInfoUrl();
        if (url != null) {
            ClipboardHelper.openUrl(this, url);
        }
    }

    /**
     * Finishes only when a non-empty update URL was opened; with no URL the dialog's action leaves
     * the screen as it is.
     */
    @Override
    public void openUrlAndFinish() {
        String url = TaxiCompanyProvider.getInstance().getUpdateUrl();
        if (!TextUtils.isEmpty(url)) {
            ClipboardHelper.openUrl(this, url);
            finish();
        }
    }

    /**
     * Builds a market URI from this app's package name and opens it only if some activity can
     * handle it. Finishing is posted to the main looper so it runs after the current callback
     * returns; without a handler a toast is shown and the activity stays.
     */
    @Override
    public void openMarketPage() {
        PackageManager pm = getApplicationContext().getPackageManager();
        Uri marketUri = Uri.parse(String.format("market://details?id=%s",
                getPackageName()));
        Intent openMarketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        if (openMarketIntent.resolveActivity(pm) != null) {
            startActivity(openMarketIntent);
            new Handler(Looper.getMainLooper()).post(this::finishWithResult);
        } else {
            Toast.makeText(this, R.string.play_market_not_exists_error_msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void closeActivity() {
        finish();
    }

    /**
     * Reruns the whole group load, not only the step that failed.
     */
    @Override
    public void retryStart() {
        loadInitialData();
    }

    /**
     * Shows the no-internet error only while offline; when online it leaves the screen alone.
     */
    @Override
    protected void onRetryCheck() {
        if (!isNetworkAvailable()) {
            showNoInternetError();
        }
    }

    /**
     * When the network is back, the error is hidden and the load restarts with the progress bar
     * visible.
     */
    @Override
    protected void onResumeCheck() {
        if (isNetworkAvailable()) {
            hideNoInternetError();
            loadInitialData();
            showProgressBar();
        }
    }

    @Override
    public void closeScreen() {
        finish();
    }

    /**
     * Offline, it shows the no-internet error and stops. Otherwise groups load on the IO scheduler
     * and the result is handled on the main thread by onAppStartedSelectScreen or onLoadError. The
     * subscription is added to disposables, so each call adds one more.
     */
    @Override
    public void loadInitialData() {
        if (!isNetworkAvailable()) {
            hideProgressBar();
            showNoInternetError();
            return;
        }

        Disposable vtmGroupsDisposable = VtmGroupProvider.getInstance().loadGroups()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAppStartedSelectScreen, this::onLoadError);
        disposables.add(vtmGroupsDisposable);
    }

    /**
     * Logs the start event with an empty parameter bundle.
     */
    public void sendAppStartEvent() {
        Analytics.getInstance().logEvent("on_app_start", new Bundle());
    }

    @Override
    public void readPushExtra() {
        LaunchDataProvider.getInstance().parseIntent(getIntent());
    }

    /**
     * Runs prepareFinish before setting result code 1 and finishing.
     */
    private void finishWithResult() {
        prepareFinish();
        setResult(1);
        finish();
    }

    /**
     * The four singletons are captured once and handed to onStartupDataReady. The chain runs
     * readiness, then login state, then data state in that order, with the work on the IO
     * scheduler and the result on the main thread.
     */
    private void startStartupChain() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings appSettings = AppSettings.getInstance();
        AuthManager authManager = AuthManager.getInstance();
        GuidesProvider guidesProvider = GuidesProvider.getInstance();

        Disposable startupDisposable = observeReadiness()
                .flatMap(this::loadLoginState)
                .flatMap(this::loadDataState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dl -> onStartupDataReady(authManager, appSettings, orderManager,
                        guidesProvider, dl), this::onStartupError);
        disposables.add(startupDisposable);
    }

    // true only when the config, the initial location and the dynamic link are all ready
    private Observable<Boolean> observeReadiness() {
        // Zip pairs the n-th emission of each source, and loadingFinished emits at most once, so
        // this emits at most once; the combined flag is then discarded by loadLoginState.
        return Observable.zip(AppConfig.getInstance().observeInitialized(), loadingFinished, dynamicLinkDone,
                (tc, ld, ddd) -> tc && ld && ddd);
    }

    /**
     * Despite its name, drawableId holds the splash image's average color. A brightness below 127,
     * for example 40, lightens it by 0.45; 127 or above, for example 200, darkens it by 0.65, so
     * the bar contrasts with the splash.
     */
    private int getSplashBackgroundColor() {
        int drawableId = BitmapUtils.getAverageColor(R.drawable.splash);
        int lumLimit = 127;

        int lum = BitmapUtils.getBrightness(drawableId);
        if (lum < lumLimit) {
            return BitmapUtils.lightenColor(drawableId, 0.45F);
        } else {
            return BitmapUtils.darkenColor(drawableId, 0.65F);
        }
    }

    /**
     * The connection observer starts first, so a lost server is reported while the rest of startup
     * runs. The link lookup and the location check each feed one input of the readiness zip.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        observeConnectionState();

        // Forces light mode for the whole app, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        initAppSettings();
        handleIntentLinks();
        checkLocationAndLoad();
        setProgressBarBackground();
        markFavoriteAddress();
        sendAppStartEvent();

        // Matches the navigation bar to the bottom color of the splash image.
        getWindow().setNavigationBarColor(BitmapUtils.getBottomColor(R.drawable.splash));
    }

    /**
     * Releases the timer, location and connection handles before the base teardown.
     */
    @Override
    protected void onDestroy() {
        disposeTimer();
        disposeLocationSubscription();
        disposeStateSubscription();

        super.onDestroy();
    }

    /**
     * Without a token this emits true at once, so anonymous users skip the login wait.
     */
    private Observable<Boolean> getLoginState() {
        if (AuthManager.getInstance().hasAuthToken()) {
            return AppConfig.getInstance().observeLoginState();
        } else {
            return Observable.just(true);
        }
    }

    /**
     * Mirrors getLoginState: tokenless users get true at once and only signed-in users wait for
     * the config's data state.
     */
    private Observable<Boolean> getDataState() {
        if (AuthManager.getInstance().hasAuthToken()) {
            return AppConfig.getInstance().observeDataState();
        } else {
            return Observable.just(true);
        }
    }

    private void disposeStateSubscription() {
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
            stateDisposable = null;
        }
    }

    /**
     * The timer result is delivered on the main thread; an error is only logged and does not end
     * the location stage.
     */
    private void startLoadTimer() {
        timerDisposable = Completable.timer(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoadTimeout, AppLogger.getInstance()::logCaughtError);
    }

    /**
     * Returns -1 when there is no intent or no extras; a missing key yields getLong's default of
     * 0.
     */
    private long getFavoriteId() {
        Intent intent = getIntent();
        if (intent == null) {
            return -1;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return -1;
        }

        return bundle.getLong("FAVORITE_ID");
    }

    /**
     * Network monitoring runs only while the screen is in the foreground and is paired with
     * onResume.
     */
    @Override
    protected void onPause() {
        stopNetworkMonitoring();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startNetworkMonitoring();
    }

    /**
     * The dialog calls back into this activity through its listener, for example closeScreen.
     */
    protected void showBlacklistDialog() {
        BlackListDialog dialog = new BlackListDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * City selection comes first, then VTM selection when it is required or there are several
     * groups, in which case the selection is reset first. With no news, the group is saved,
     * analytics set and the startup chain started; returning there keeps the activity alive until
     * the chain navigates. With news, the news screen opens with the action flag and this activity
     * finishes.
     */
    public void onAppStartedSelectScreen() {
        if (VtmGroupProvider.getInstance().isCitySelectionRequired()) {
            SelectCityActivity.start(this);
        } else if (VtmGroupProvider.getInstance().isVtmSelectionRequired()
                || VtmGroupProvider.getInstance().hasSeveralGroups()) {
            VtmGroupProvider.getInstance().resetSelection();
            SelectVtmActivity.start(this);
        } else if (!PushProvider.getInstance().hasNews()) {
            saveCurrentVtmGroup();
            initSettings();
            startStartupChain();
            return;
        } else {
            int actionNewsMode = getActionFlag();
            NewsActivity.start(this, true, -1, actionNewsMode, false);
            saveCurrentVtmGroup();
            initSettings();
        }

        finish();
    }

    /**
     * Delegates to the base class proceed step.
     */
    @Override
    public void proceedToMain() {
        super.proceed();
    }
}
