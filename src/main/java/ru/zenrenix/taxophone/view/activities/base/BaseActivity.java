package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.reactivestreams.Publisher;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.location.LocationPreferences;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.managers.payment.googlepay.request.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

/**
 * Root of the app's activities. It follows the language chosen in the settings, watches the
 * network connection and shows a "no connection" line while it is lost, puts views and fragments
 * into containers, and holds the location, permission and Google Pay helpers of the screens that
 * have no LocationActivity or PermissionsActivity above them (the start screens, the payment
 * screens).
 *
 * Several screens were written against the same helpers under other names (OrdersActivity,
 * OrdersHistoryActivity, BundlesHistoryActivity, FinishOrderActivity, InitialActivity): those
 * names are kept here and lead to the same code.
 */
public class BaseActivity extends DialogsActivity {

    /**
     * Request code of the Google Pay sheet of an order payment, answered in onActivityResult.
     */
    protected static final int GOOGLE_PAY_REQUEST_CODE = 42;

    /**
     * Run once when the screen is left with back, then cleared. A screen that must not run it on
     * back clears it first.
     */
    protected Runnable pendingCallback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Emits each time the monitor sees the connection come back.
     */
    private final PublishSubject<Boolean> networkRestored = PublishSubject.create();

    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * The last state the monitor reported, so that a callback with no change reports nothing.
     */
    private boolean lastNetworkAvailable;

    /**
     * The last state reported to the screen, for checkNetworkState; the connection is taken as there
     * until a loss is reported.
     */
    private boolean reportedNetworkAvailable = true;

    private TextView noInternetView;

    private RxPermissions permissionRequester;

    private CancellationSignal locationSignal;

    /**
     * The view each container got last through the container helpers, for updateViews.
     */
    private final Map<ViewGroup, View> attachedViews = new HashMap<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionRequester = new RxPermissions(this);
    }

    @Override
    protected void onDestroy() {
        stopNetworkMonitoring();

        if (locationSignal != null) {
            locationSignal.cancel();
            locationSignal = null;
        }

        attachedViews.clear();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Runnable callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.run();
        }

        super.onBackPressed();
    }

    // Network

    /**
     * True while the device has a connected network.
     */
    protected boolean isNetworkAvailable() {
        return hasConnectedNetwork();
    }

    private boolean hasConnectedNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Starts watching the connection until stopNetworkMonitoring. Only changes are reported (to
     * onNetworkLost / onNetworkRestored): the state at the start is taken as known.
     */
    protected void startNetworkMonitoring() {
        if (networkCallback != null) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        lastNetworkAvailable = hasConnectedNetwork();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(BaseActivity.this::onNetworkChanged);
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(BaseActivity.this::onNetworkChanged);
            }
        };
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    protected void stopNetworkMonitoring() {
        if (networkCallback == null) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void onNetworkChanged() {
        if (networkCallback == null) {
            return;
        }

        boolean available = hasConnectedNetwork();
        if (available != lastNetworkAvailable) {
            lastNetworkAvailable = available;
            dispatchNetworkState(available);
        }
    }

    private void dispatchNetworkState(boolean available) {
        reportedNetworkAvailable = available;
        if (available) {
            onNetworkRestored();
            networkRestored.onNext(true);
        } else {
            onNetworkLost();
        }
    }

    /**
     * Reports the current state at once when it is not the one last reported (a connection lost, or
     * back after a loss, while the monitor was stopped).
     */
    protected void checkNetworkState() {
        lastNetworkAvailable = hasConnectedNetwork();
        if (lastNetworkAvailable != reportedNetworkAvailable) {
            dispatchNetworkState(lastNetworkAvailable);
        }
    }

    protected void registerNetworkCallback() {
        startNetworkMonitoring();
    }

    protected void unregisterNetworkCallback() {
        stopNetworkMonitoring();
    }

    protected void registerConnectionReceiver() {
        startNetworkMonitoring();
    }

    protected void unregisterConnectionReceiver() {
        stopNetworkMonitoring();
    }

    protected void registerConnectionObserver() {
        startNetworkMonitoring();
    }

    protected void unregisterConnectionObserver() {
        stopNetworkMonitoring();
    }

    /**
     * The connection was lost. The screens override this event under their own names; all of them
     * are called.
     */
    protected void onNetworkLost() {
        onConnectionLost();
        handleConnectionLost();
        onRetryCheck();
    }

    /**
     * The connection came back; see onNetworkLost.
     */
    protected void onNetworkRestored() {
        onConnectionRestored();
        handleConnectionRestored();
        onResumeCheck();
    }

    protected void onConnectionLost() {
    }

    protected void onConnectionRestored() {
    }

    protected void handleConnectionLost() {
    }

    protected void handleConnectionRestored() {
    }

    protected void onRetryCheck() {
    }

    protected void onResumeCheck() {
    }

    /**
     * For retryWhen: a failure while the device is offline is retried once the connection comes
     * back (this needs the monitor running); any other failure is passed on.
     */
    protected Publisher<Boolean> retryWhenNetworkAvailable(Flowable<Throwable> errors) {
        return errors.flatMap(error -> {
            if (isNetworkAvailable()) {
                return Flowable.<Boolean>error(error);
            }
            return networkRestored.toFlowable(BackpressureStrategy.LATEST).take(1);
        });
    }

    /**
     * True for failures of the connection itself (no route, timeout, refused), as against answers
     * of the server.
     */
    protected boolean isNetworkError(Throwable throwable) {
        return throwable instanceof java.io.IOException;
    }

    /**
     * Runs onRetry after a failure was answered (for example the payment became ready again).
     */
    protected void retry() {
        hideNoInternetError();
        onRetry();
    }

    protected void onRetry() {
    }

    // "No connection" line

    /**
     * A line over the bottom of the screen's content while the connection is lost.
     */
    protected void showNoInternetError() {
        if (noInternetView == null) {
            noInternetView = new TextView(this);
            noInternetView.setText(R.string.base_activity_no_internet);
            noInternetView.setGravity(Gravity.CENTER);
            noInternetView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            noInternetView.setBackgroundColor(ContextCompat.getColor(this, R.color.base_activity_no_internet_background));
            int padding = getResources().getDimensionPixelSize(R.dimen.base_activity_no_internet_padding);
            noInternetView.setPadding(padding, padding, padding, padding);
        }

        if (noInternetView.getParent() == null) {
            ViewGroup content = findViewById(android.R.id.content);
            content.addView(noInternetView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        noInternetView.setVisibility(View.VISIBLE);
    }

    protected void hideNoInternetError() {
        if (noInternetView != null) {
            noInternetView.setVisibility(View.GONE);
        }
    }

    protected boolean isNoInternetErrorShown() {
        return noInternetView != null && noInternetView.getParent() != null
                && noInternetView.getVisibility() == View.VISIBLE;
    }

    protected void showNoNetworkState() {
        showNoInternetError();
    }

    protected void hideNoNetworkState() {
        hideNoInternetError();
    }

    protected void showNoNetworkMessage() {
        showNoInternetError();
    }

    protected void hideNoNetworkMessage() {
        hideNoInternetError();
    }

    protected boolean isConnectionDialogShown() {
        return isNoInternetErrorShown();
    }

    protected void showConnectionDialog() {
        showNoInternetError();
    }

    protected void hideConnectionDialog() {
        hideNoInternetError();
    }

    protected boolean isNoConnectionShown() {
        return isNoInternetErrorShown();
    }

    protected void showNoConnection() {
        showNoInternetError();
    }

    protected void hideNoConnection() {
        hideNoInternetError();
    }

    // State

    protected boolean isInForeground() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Special transport (bundles) is switched on for this company.
     */
    protected boolean isBundlesEnabled() {
        return AppSettings.getInstance().isSpecialTransportEnabled();
    }

    /**
     * Screens that list bundles narrow this down to the crew types they can order.
     */
    protected boolean hasAvailableCrews() {
        return isBundlesEnabled();
    }

    /**
     * A positive number, as order ids are.
     */
    protected boolean isValidOrderId(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return false;
        }

        try {
            return Long.parseLong(orderId) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Called when a splash screen is done with its own work; the start screens decide where to go.
     */
    public void onSplashFinished() {
    }

    /**
     * The payment state of the current order changed; the payment screens refresh.
     */
    protected void onPaymentStateChanged() {
    }

    /**
     * Stops what runs in the background before the screen finishes with a result.
     */
    protected void prepareFinish() {
        stopNetworkMonitoring();
        hideNoInternetError();
    }

    /**
     * Goes on to the main screen (for example after a warning the user chose to pass).
     */
    protected void proceed() {
        MainActivity.start(this);
        finish();
    }

    // Location and permissions of the screens without LocationActivity

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The location setting of the device is on.
     */
    protected boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * One position from the device (GPS when it is on, else the network provider), saved in
     * LocationPreferences and passed to the listener. Nothing is passed without the permission or
     * without a fix. placeIntent (open the location settings) needs LocationActivity's settings
     * check, which LocationActivity's screens get.
     */
    protected void requestLocation(LocationActivity.LocationResultListener listener, boolean placeIntent) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null || !hasLocationPermission()) {
            return;
        }

        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            return;
        }

        if (locationSignal != null) {
            locationSignal.cancel();
        }
        locationSignal = new CancellationSignal();
        LocationManagerCompat.getCurrentLocation(locationManager, provider, locationSignal,
                ContextCompat.getMainExecutor(this), location -> onCurrentLocation(listener, location));
    }

    private void onCurrentLocation(LocationActivity.LocationResultListener listener, Location location) {
        locationSignal = null;
        if (location != null && !isFinishing()) {
            LocationPreferences.getInstance().saveLocation(location);
            listener.onLocation(location);
        }
    }

    /**
     * Asks for location and storage, as the app needs them at start. Emits the last answer.
     */
    protected Maybe<Permission> requestAppPermissions() {
        return permissionRequester.requestEach(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .lastElement();
    }

    // Containers

    /**
     * Makes view the only child of container, taking it from where it was.
     */
    private void replaceContainerContent(ViewGroup container, View view) {
        if (container == null || view == null) {
            return;
        }

        if (view.getParent() == container && container.getChildCount() == 1) {
            attachedViews.put(container, view);
            return;
        }

        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        container.removeAllViews();
        container.addView(view);
        attachedViews.put(container, view);
    }

    /**
     * Adds view to container after its other children, taking it from where it was.
     */
    private void appendContainerContent(ViewGroup container, View view) {
        if (container == null || view == null || view.getParent() == container) {
            return;
        }

        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        container.addView(view);
        attachedViews.put(container, view);
    }

    protected void attachView(int containerId, View view) {
        replaceContainerContent(findViewById(containerId), view);
    }

    protected void attachView(ViewGroup container, View view) {
        replaceContainerContent(container, view);
    }

    protected void attachMapView(int containerId, BaseMapView mapView) {
        replaceContainerContent(findViewById(containerId), mapView);
    }

    protected void addViewToContainer(int containerId, View view) {
        replaceContainerContent(findViewById(containerId), view);
    }

    protected void addViewToContainer(ViewGroup container, View view) {
        replaceContainerContent(container, view);
    }

    protected void setContainerView(int containerId, View view) {
        replaceContainerContent(findViewById(containerId), view);
    }

    protected void showContent(int containerId, View view) {
        replaceContainerContent(findViewById(containerId), view);
    }

    protected void putViewInContainer(int containerId, View view) {
        replaceContainerContent(findViewById(containerId), view);
    }

    protected void replaceContainerView(ViewGroup container, View view) {
        replaceContainerContent(container, view);
    }

    protected void addContainerView(ViewGroup container, View view) {
        appendContainerContent(container, view);
    }

    protected void appendToContainer(ViewGroup container, View view) {
        appendContainerContent(container, view);
    }

    protected void clearContainer(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
            attachedViews.remove(container);
        }
    }

    /**
     * Lays the attached views out again: each is taken out of its container and put back, so
     * that it fills itself anew (the container views fill on attach).
     */
    protected void updateViews() {
        for (Map.Entry<ViewGroup, View> entry : attachedViews.entrySet()) {
            ViewGroup container = entry.getKey();
            View view = entry.getValue();
            if (view.getParent() == container) {
                int index = container.indexOfChild(view);
                container.removeView(view);
                container.addView(view, index);
            }
        }
    }

    /**
     * Shows fragment in the container, on the back stack when asked, so that back returns to the
     * fragment before.
     */
    protected void showFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    // Google Pay

    /**
     * Opens the Google Pay sheet for the current order's card part; the answer comes to
     * onActivityResult with GOOGLE_PAY_REQUEST_CODE.
     */
    protected void requestGooglePay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getOptions();
        double amount = options.getCardAmount() > 0.0 ? options.getCardAmount()
                : options.getAmountToPay() > 0.0 ? options.getAmountToPay()
                : options.getTotalCost() - options.getBonusAmount();

        GooglePayRequestBuilder requestBuilder = paymentManager.getGooglePayRequestBuilder();
        PaymentsClient paymentsClient = paymentManager.getPaymentsClient();
        if (requestBuilder == null || paymentsClient == null) {
            return;
        }

        JsonElement json = requestBuilder.buildPaymentRequest(amount);
        if (json == null) {
            return;
        }

        AutoResolveHelper.resolveTask(
                paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(json.toString())),
                this,
                GOOGLE_PAY_REQUEST_CODE);
    }

    /**
     * paymentMethodData of the Google Pay answer, or null.
     */
    private JsonObject getPaymentMethodData(PaymentData paymentData) {
        if (paymentData == null || TextUtils.isEmpty(paymentData.toJson())) {
            return null;
        }

        try {
            JsonObject root = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
            return root.has("paymentMethodData") ? root.getAsJsonObject("paymentMethodData") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String getJsonString(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString()
                : null;
    }

    /**
     * The payment token (tokenizationData.token) of a Google Pay answer, or null.
     */
    protected String getGpayToken(PaymentData paymentData) {
        JsonObject methodData = getPaymentMethodData(paymentData);
        JsonObject tokenizationData = methodData != null && methodData.has("tokenizationData")
                ? methodData.getAsJsonObject("tokenizationData")
                : null;
        return getJsonString(tokenizationData, "token");
    }

    protected String getPaymentToken(PaymentData paymentData) {
        return getGpayToken(paymentData);
    }

    /**
     * The card network and last digits (info.cardNetwork, info.cardDetails) of a Google Pay
     * answer, or null.
     */
    protected PaymentOptions.GpayCardInfo getGpayCardInfo(PaymentData paymentData) {
        JsonObject methodData = getPaymentMethodData(paymentData);
        JsonObject info = methodData != null && methodData.has("info") ? methodData.getAsJsonObject("info") : null;
        if (info == null) {
            return null;
        }
        return new PaymentOptions.GpayCardInfo(getJsonString(info, "cardNetwork"), getJsonString(info, "cardDetails"));
    }
}
