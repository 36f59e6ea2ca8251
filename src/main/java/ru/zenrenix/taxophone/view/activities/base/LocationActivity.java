/*
 * Obtains one device location for subclasses from up to three sources, chosen by flags in
 * LocationPreferences: the Fused provider, the platform LocationManager and a Yandex provider. A
 * subclass calls requestPrimaryLocation, which checks location settings first, or
 * requestSecondaryLocation, which first asks for permissions. Both end in requestLocation, which
 * starts one source, or several at once in fallback mode. Every source checks and sets the shared
 * locationReceived flag, hands the first accepted fix to whichever of the two listeners are set,
 * then sets them to null and saves the fix. onCreate must build the manager, the client and their
 * callbacks before any request; onPause unregisters them, and onResume requests again when no fix
 * is saved.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.location.LocationPreferences;
import ru.zenrenix.taxophone.core.location.providers.FusedLocationCallbackWrapper;
import ru.zenrenix.taxophone.core.location.providers.YandexLocationProvider;
import ru.zenrenix.taxophone.logging.AppLogger;

/**
 * Базовое Activity для запроса координат через Fused Location Provider (Google),
 * LocationManager и Яндекс
 */

public class LocationActivity extends BaseActivity2 {

    /**
     * Receives one fix per request: each field holding a listener is set to null right after it is
     * called, so a listener fires at most once until it is registered again.
     */
    public interface LocationResultListener {
        void onLocation(Location location);
    }

    private LocationManager locationManager;
    /**
     * Held only weakly here; the listener is built in initLocationListener, and if it has been
     * collected, requestDeviceLocationUpdates rebuilds it through restartLocationUpdates.
     */
    private WeakReference<LocationListener> locationListenerRef;

    private FusedLocationProviderClient fusedClient;
    /**
     * Held weakly like the listener; a released or collected wrapper makes
     * requestGoogleLocationUpdates rebuild it, which is how Fused updates resume after onPause
     * released it.
     */
    private WeakReference<FusedLocationCallbackWrapper> fusedCallbackRef;

    /**
     * Shared by the settings check and the Fused update request; initFusedClient or
     * checkLocationSettings2 fills it with a 1000 ms interval, a 500 ms fastest interval and a
     * priority picked by the GPS flag.
     */
    private LocationRequest locationRequest;
    // Слушатели получения координат
    private LocationResultListener primaryCallback;
    /**
     * primaryCallback is set by requestPrimaryLocation and this one by requestSecondaryLocation;
     * when both are set, a fix goes to primary first, then to secondary.
     */
    private LocationResultListener secondaryCallback;

    /**
     * Holds the permission-request subscriptions from requestSecondaryLocation; it is created at
     * the end of onCreate, and onDestroy clears it.
     */
    private CompositeDisposable disposables;
    private Disposable yandexSubscription;
    /**
     * Timer started by scheduleDelayedLocation; a device fix in fallback mode disposes it, so that
     * device fix replaces the postponed one.
     */
    private Disposable delayedSubscription;

    private boolean locationReceived; // признак получения координат, чтобы не дергать повторные колбэки
    /**
     * Set only by onYandexError and never cleared in this class, so after one Yandex failure,
     * fallback stays allowed and Fused fixes are delivered directly for the rest of this
     * instance's life.
     */
    private boolean hadError;

    private void onSettingsChecked(LocationSettingsResponse locationSettingsResponse) {
        // The settings check passed, so requests start from the source chosen by the preferences.
        requestLocation();
    }

    // Действия при неудачной проверке настройки геолокации на девайсе
    private void handleSettingsFailure(boolean placeIntent, Exception e) {
        // Only a resolvable failure with placeIntent true opens the system dialog; any other
        // failure ends the request with no listener called.
        if (placeIntent && e instanceof ResolvableApiException) {
            final ResolvableApiException resolvable = (ResolvableApiException) e;
            try {
                // The time is stored before the dialog starts, and getLocationExpiryTime adds 30
                // minutes to it; the dialog's outcome comes back through onActivityResult with the
                // same request code 4240.
                LocationPreferences.getInstance().setLastRequestTime(System.currentTimeMillis());
                resolvable.startResolutionForResult(LocationActivity.this, 4240);
            } catch (IntentSender.SendIntentException e1) {
                // Ignore the error.
            }
        }
    }

    private void onPermissionResult(boolean placeIntent, com.tbruyelle.rxpermissions2.Permission permission)
            throws Exception {
        // A denied permission ends the request silently, with no listener called.
        if (permission.granted) {
            checkLocationSettings2(placeIntent);
        }
    }

    //передача координат, полученных из Яндекса
    private void onYandexLocation(Location location) throws Exception {
        // A fix with latitude or longitude exactly 0 is ignored, as is any fix after one was
        // already delivered; for example, (55.7, 0.0) is dropped.
        if (!locationReceived && location.getLatitude() != 0 && location.getLongitude() != 0) {
            locationReceived = true;
            // The Yandex request is cancelled as soon as a fix is accepted.
            if (yandexSubscription != null) {
                yandexSubscription.dispose();
                yandexSubscription = null;
            }
            if (primaryCallback != null) {
                primaryCallback.onLocation(location);
                primaryCallback = null;
            }
            if (secondaryCallback != null) {
                secondaryCallback.onLocation(location);
                secondaryCallback = null;
            }
            // The class-wide lock serializes saving and logging with the other sources' handlers,
            // across all instances of this activity.
            synchronized (LocationActivity.class) {
                LocationPreferences.getInstance().saveLocation(location);
                String gps = "GPS not used";
                String message = String.format("Location obtained from yandex api %1$s", gps);
                AppLogger.getInstance().debug(LocationActivity.class, message);
            }
            // locationReceived is already true here, so the timer's onDelayedLocation delivers
            // nothing unless a new request resets the flag within the 2 seconds.
            if (isLocationFallbackAllowed()) {
                scheduleDelayedLocation(location);
            }
        }
    }

    //обработка ошибки получения координат из Яндекса
    private void onYandexError(Throwable throwable) throws Exception {
        // Clearing the flag and setting hadError turns fallback on and lets the next Fused fix be
        // delivered directly; restartLocationUpdates then starts both device and Fused updates.
        locationReceived = false;
        hadError = true;
        AppLogger.getInstance().logCaughtError(throwable);
        restartLocationUpdates();
    }

    // Отложенная передача координат, если они ещё не были переданы
    private void onDelayedLocation(Location location) throws Exception {
        // Delivers only if no other source delivered during the 2-second wait; otherwise the timer
        // just completes.
        if (!locationReceived) {
            synchronized (LocationActivity.class) {
                locationReceived = true;
                if (primaryCallback != null) {
                    primaryCallback.onLocation(location);
                    primaryCallback = null;
                }
                if (secondaryCallback != null) {
                    secondaryCallback.onLocation(location);
                    secondaryCallback = null;
                }
                String gps = getGpsStatusText();
                String message = String.format("Location obtained from google api %1$s", gps);
                AppLogger.getInstance().debug(LocationActivity.class, message);
                delayedSubscription.dispose();
            }
        }
    }

    //обработка ошибки отложенной передачи координат
    private void onDelayedError(Throwable throwable) throws Exception {
        AppLogger.getInstance().logCaughtError(throwable);
        delayedSubscription.dispose();
    }

    /**
     * Разрешён резервный запрос координат
     */
    private boolean isLocationFallbackAllowed() {
        // Fallback is on when the preference says so, or when Yandex is the enabled source but
        // isNetworkAvailable is false (for example, Yandex enabled with Wi-Fi off and no SIM), or
        // after a Yandex error.
        boolean yandexFallback =
                LocationPreferences.getInstance().isFallbackEnabled() || (isYandexApiEnabled() && !isNetworkAvailable());
        return yandexFallback || hadError;
    }

    private boolean isDeviceApiEnabled() {
        return LocationPreferences.getInstance().isDeviceApiEnabled();
    }

    private boolean isGoogleApiEnabled() {
        return LocationPreferences.getInstance().isGoogleApiEnabled();
    }

    private boolean isYandexApiEnabled() {
        return LocationPreferences.getInstance().isYandexApiEnabled();
    }

    /**
     * Переинициализация компонентов геолокации и повторный запрос обновлений
     */
    private void restartLocationUpdates() {
        // The client and the manager are created only if their init conditions hold; if one stays
        // null, the matching request below does nothing.
        if (fusedClient == null) {
            initFusedClient();
        }
        if (locationManager == null) {
            initLocationManager();
        }
        // Old registrations are removed before new objects replace the weak references; after the
        // replacement, this class could no longer reach the old objects to unregister them.
        if (locationManager != null && locationListenerRef != null) {
            LocationListener oldListener = locationListenerRef.get();
            if (oldListener != null) {
                locationManager.removeUpdates(oldListener);
            }
        }
        if (fusedClient != null && fusedCallbackRef != null) {
            FusedLocationCallbackWrapper oldCallback = fusedCallbackRef.get();
            if (oldCallback != null) {
                fusedClient.removeLocationUpdates(oldCallback);
            }
        }
        initLocationListener();
        initFusedCallback();
        requestDeviceLocationUpdates();
        requestGoogleLocationUpdates();
    }

    /**
     * Запрос геолокации через Яндекс
     */
    private void requestYandexLocation() {
        // Runs the Yandex request on the io scheduler and handles the result or error on the main
        // thread; the disposable is kept so that a delivered fix, onPause or onDestroy can cancel
        // it.
        yandexSubscription = YandexLocationProvider.requestLocation()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onYandexLocation,
                        this::onYandexError);
    }

    /**
     * Запрос геолокации через "старый" LocationManager
     */
    private void requestDeviceLocationUpdates() {
        if (locationManager != null && locationListenerRef != null) {
            LocationListener locationListener = locationListenerRef.get();
            if (locationListener != null) {
                // The provider comes from the GPS flag; a minimum time of 0 and a distance of 0
                // ask for every update, and the listener removes itself after the first accepted
                // fix.
                locationManager.requestLocationUpdates(getProviderName(),
                        0,
                        0,
                        locationListener);
            } else {
                // The listener was collected, so a full restart builds a new one and requests
                // again.
                restartLocationUpdates();
            }
        }
    }

    /**
     * Запрос геолокации через Fused Location Provider
     */
    private void requestGoogleLocationUpdates() {
        // Nothing is requested without location permission.
        if (fusedClient != null && hasLocationPermission()) {
            FusedLocationCallbackWrapper callback = fusedCallbackRef.get();
            if (callback != null && !callback.isReleased()) {
                // A null looper makes the Fused client deliver on the calling thread's looper.
                fusedClient.requestLocationUpdates(locationRequest, callback, null);
            } else {
                // A wrapper released by onPause, or one that was collected, is rebuilt by a full
                // restart, which also registers the device listener again.
                restartLocationUpdates();
            }
        }
    }

    /**
     * Запрос геолокации в зависимости от настроек
     */
    private void requestLocation() throws SecurityException {
        // Sources are tried in order: Google, then device, then Yandex, and Yandex only if a
        // network is present; only the first enabled source is started.
        if (isGoogleApiEnabled()) {
            requestGoogleLocationUpdates();
        } else if (isDeviceApiEnabled()) {
            requestDeviceLocationUpdates();
        } else if (isYandexApiEnabled() && isNetworkAvailable()) {
            requestYandexLocation();
        } else if (!isLocationFallbackAllowed()) {
            return;
        } else {
            // Fallback геолокации
            requestDeviceLocationUpdates();
            // In fallback, all available sources run at once, and the first accepted fix wins
            // through locationReceived.
            requestGoogleLocationUpdates();
            // Yandex is added only when Wi-Fi or a SIM is present and GPS is not used.
            if (isNetworkAvailable() && !LocationPreferences.getInstance().isGpsUsed()) {
                // При наличии Wi-Fi или SIM-карты и без GPS дополнительно запрашиваем Яндекс
                requestYandexLocation();
            }
        }
    }

    /**
     * Передача полученных координат через 2 секунды, если к этому моменту они ещё не были
     * переданы
     */
    private void scheduleDelayedLocation(Location location) {
        // The fix is captured now and handed over after 2000 ms on the main thread, if no other
        // source delivered in between.
        delayedSubscription = Completable.timer(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onDelayedLocation(location),
                        this::onDelayedError);
    }

    /**
     * Проверка наличия включенного Wi-Fi или SIM-карты
     */
    protected boolean isNetworkAvailable() {
        // Wi-Fi counts when it is enabled, even if it is not connected.
        boolean wifiOn = false;
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiOn = true;
        }
        boolean simAvailable;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A SIM counts in any state other than absent or unknown, so a SIM that is locked or not
        // ready still makes this true; for example, Wi-Fi off with a SIM ready gives true.
        simAvailable =
                telephonyManager != null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                        && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
        return wifiOn || simAvailable;
    }

    /**
     * Получение наименования провайдера для запроса геолокации из LocationManager
     */
    private String getProviderName() {
        // With the GPS flag set, the GPS provider is used; otherwise the network provider is used.
        return LocationPreferences.getInstance().isGpsUsed() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /**
     * Приоритет получения координат от Fused Location Provider
     */
    private int getLocationPriority() {
        // The same flag picks high accuracy or balanced power for the Fused request.
        return LocationPreferences.getInstance().isGpsUsed() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    // сохранённое время плюс 30 минут
    private Calendar getLocationExpiryTime() {
        // Example: a last request time of 10:00 gives 10:30 on the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(LocationPreferences.getInstance().getLastRequestTime());
        calendar.add(Calendar.MINUTE, 30);
        return calendar;
    }

    /**
     * Проверка настрой получения локации на девайсе
     *
     * @param placeIntent true - при неудаче запрашивать настройки в Settings, false - не запрашивать
     */
    private void checkLocationSettings2(boolean placeIntent) throws SecurityException {
        // Without permission the check is skipped and no listener is called.
        if (!hasLocationPermission()) {
            return;
        }
        if (locationRequest == null) {
            locationRequest = createLocationRequest();
        }
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
        Task<LocationSettingsResponse> task =
                client.checkLocationSettings(builder.build());
        // Both listeners are bound to this activity, so the Tasks API drops them when the activity
        // stops.
        task.addOnSuccessListener(this, this::onSettingsChecked);
        task.addOnFailureListener(this, exception -> handleSettingsFailure(placeIntent, exception));
    }

    /**
     * Инициализация LocationManager
     */
    private void initLocationManager() {
        // The manager is created only if the device source or fallback can use it and permission
        // is granted; otherwise it stays null and initLocationListener does nothing.
        if ((isDeviceApiEnabled() || isLocationFallbackAllowed()) && hasLocationPermission()) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        }
    }

    /**
     * Инициализация LocationListener для LocationManager
     */
    private void initLocationListener() {
        // Needs the manager, so it must run after initLocationManager, as it does in onCreate and
        // restartLocationUpdates.
        if ((isDeviceApiEnabled() || isLocationFallbackAllowed()) && locationManager != null) {
            // всех предыдущих слушателей вычищаем
            if (locationListenerRef != null) {
                // Only the reference is dropped here; restartLocationUpdates unregisters the old
                // listener before calling this.
                locationListenerRef.clear();
                locationListenerRef = null;
            }
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Both branches deliver the same way; the second also cancels a pending
                    // delayed fix, so in fallback mode a device fix that arrives within 2 seconds
                    // replaces the postponed one.
                    if (!locationReceived) {
                        if (isDeviceApiEnabled()) {
                            locationReceived = true;
                            if (primaryCallback != null) {
                                primaryCallback.onLocation(location);
                                primaryCallback = null;
                            }
                            if (secondaryCallback != null) {
                                secondaryCallback.onLocation(location);
                                secondaryCallback = null;
                            }
                            if (locationManager != null) {
                                // The listener removes itself after one fix, so the next request
                                // must register it again.
                                locationManager.removeUpdates(this);
                            }
                            synchronized (LocationActivity.class) {
                                LocationPreferences.getInstance().saveLocation(location);
                                String gps = getGpsStatusText();
                                String message =
                                        String.format("Location obtained from device api %1$s", gps);
                                AppLogger.getInstance().debug(LocationActivity.class, message);
                            }
                        } else if (isLocationFallbackAllowed()) {
                            locationReceived = true;
                            if (delayedSubscription != null) {
                                delayedSubscription.dispose();
                                delayedSubscription = null;
                            }
                            if (primaryCallback != null) {
                                primaryCallback.onLocation(location);
                                primaryCallback = null;
                            }
                            if (secondaryCallback != null) {
                                secondaryCallback.onLocation(location);
                                secondaryCallback = null;
                            }
                            if (locationManager != null) {
                                locationManager.removeUpdates(this);
                            }
                            synchronized (LocationActivity.class) {
                                LocationPreferences.getInstance().saveLocation(location);
                                String gps = getGpsStatusText();
                                String message =
                                        String.format("Location obtained from device api %1$s", gps);
                                AppLogger.getInstance().debug(LocationActivity.class, message);
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) { }

                @Override
                public void onProviderEnabled(String s) { }

                @Override
                public void onProviderDisabled(String s) { }
            };
            // Nothing else in this class holds the listener strongly, so it can be collected
            // before it is registered.
            locationListenerRef = new WeakReference<>(locationListener);
        }
    }

    /**
     * Инициализация FusedLocationProviderClient
     */
    private void initFusedClient() {
        // The client is created if Google or fallback may use it; the request built here has the
        // same settings as createLocationRequest.
        if (isGoogleApiEnabled() || isLocationFallbackAllowed()) {
            fusedClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            locationRequest = LocationRequest.create()
                    .setInterval(1000)
                    .setFastestInterval(500)
                    .setPriority(getLocationPriority());
        }
    }

    /**
     * Инициализация FusedLocationCallbackWrapper
     */
    private void initFusedCallback() {
        // Needs the client, so it runs after initFusedClient.
        if ((isGoogleApiEnabled() || isLocationFallbackAllowed()) && fusedClient != null) {
            LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (!locationReceived) {
                        // Without Google enabled and without a prior Yandex error, a Fused fix is
                        // not marked delivered and reaches no listener directly; it is saved and
                        // postponed by 2 seconds only when fallback is allowed.
                        if (isGoogleApiEnabled() || hadError) {
                            locationReceived = true;
                        }
                        Location location = locationResult.getLastLocation();
                        if (primaryCallback != null && (isGoogleApiEnabled() || hadError)) {
                            primaryCallback.onLocation(location);
                            primaryCallback = null;
                        }
                        if (secondaryCallback != null && (isGoogleApiEnabled() || hadError)) {
                            secondaryCallback.onLocation(location);
                            secondaryCallback = null;
                        }
                        // Any first Fused fix stops both Fused and device updates, even one that
                        // was not delivered.
                        if (fusedClient != null) {
                            FusedLocationCallbackWrapper callback = fusedCallbackRef.get();
                            if (callback != null) {
                                fusedClient.removeLocationUpdates(callback);
                            }
                        }
                        if (locationManager != null) {
                            LocationListener listener = locationListenerRef.get();
                            if (listener != null) {
                                locationManager.removeUpdates(listener);
                            }
                        }
                        synchronized (LocationActivity.class) {
                            if (isGoogleApiEnabled() || isLocationFallbackAllowed()) {
                                String gps = getGpsStatusText();
                                String message =
                                        String.format("Location obtained from google api %1$s", gps);
                                AppLogger.getInstance().debug(LocationActivity.class, message);
                                LocationPreferences.getInstance().saveLocation(location);
                            }
                        }
                        // In fallback the fix is also queued for delivery in 2 seconds; if it was
                        // already delivered above, locationReceived makes the timer do nothing.
                        if (isLocationFallbackAllowed()) {
                            scheduleDelayedLocation(location);
                        }
                    }
                }
            };
            // The wrapper, not the raw callback, is what gets registered and released; a released
            // wrapper makes requestGoogleLocationUpdates rebuild it.
            FusedLocationCallbackWrapper callbackWrapper = new FusedLocationCallbackWrapper(callback);
            this.fusedCallbackRef = new WeakReference<FusedLocationCallbackWrapper>(callbackWrapper);
        }
    }

    // Проверка разрешений ACCESS_FINE_LOCATION и ACCESS_COARSE_LOCATION
    protected boolean hasLocationPermission() {
        boolean fine;
        boolean coarse;
        // Before Android 6.0, permissions are granted at install time, so both count as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fine = true;
            coarse = true;
        } else {
            int checkFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int checkCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            fine = (checkFine == PackageManager.PERMISSION_GRANTED);
            coarse = (checkCoarse == PackageManager.PERMISSION_GRANTED);
        }
        // Both fine and coarse permissions are required; coarse alone returns false.
        return fine && coarse;
    }

    /**
     * С сохранённого времени прошло не более 30 минут
     */
    protected boolean isLocationStale() {
        // True while the current time is at or before the stored request time plus 30 minutes; for
        // example, with 10:00 stored, 10:20 gives true and 10:31 gives false.
        Calendar locationExpiry = getLocationExpiryTime();
        return Calendar.getInstance().compareTo(locationExpiry) <= 0;
    }

    protected boolean isGpsProviderEnabled() {
        // Checks whichever provider getProviderName picks, so with the GPS flag off it reports on
        // the network provider.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        String providerName = getProviderName();
        return locationManager.isProviderEnabled(providerName);
    }

    protected LocationRequest createLocationRequest() {
        // Same values as the request built in initFusedClient; checkLocationSettings2 uses it when
        // no request exists yet.
        return LocationRequest.create()
                .setInterval(1000)
                .setFastestInterval(500)
                .setPriority(getLocationPriority());
    }

    /**
     * Запрос геолокации с предварительным запросом разрешений
     */
    protected void requestSecondaryLocation(LocationResultListener listener, boolean placeIntent) {
        // Resets the flag so a new fix can be delivered after an earlier one; the listener
        // replaces any earlier secondary listener.
        locationReceived = false;
        secondaryCallback = listener;
        // Each permission result is handled on the main thread; a granted permission runs the
        // settings check, and errors are only logged.
        Disposable d = requestLocationPermission().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        o -> onPermissionResult(placeIntent, o),
                        throwable -> AppLogger.getInstance().logCaughtError(throwable));
        // Kept so that onDestroy can cancel a pending permission request.
        disposables.add(d);
    }

    /**
     * Запрос геолокации с проверкой настроек
     */
    protected void requestPrimaryLocation(LocationResultListener listener, boolean placeIntent) {
        // Unlike the secondary path, this one requests no permission; checkLocationSettings2 just
        // returns if permission is missing.
        locationReceived = false;
        primaryCallback = listener;
        // The settings dialog is allowed only if both the caller and the preference allow it.
        placeIntent = placeIntent && LocationPreferences.getInstance().isSettingsDialogAllowed();
        checkLocationSettings2(placeIntent);
    }

    @Override
    protected void onDestroy() {
        // Fused updates are removed before the wrapper is released; after that, every source,
        // timer and listener reference is dropped.
        if (fusedClient != null) {
            FusedLocationCallbackWrapper callback = fusedCallbackRef.get();
            if (callback != null) {
                fusedClient.removeLocationUpdates(callback);
                callback.release();
            }
            fusedClient = null;
        }
        if (delayedSubscription != null) {
            delayedSubscription.dispose();
            delayedSubscription = null;
        }
        if (yandexSubscription != null) {
            yandexSubscription.dispose();
            yandexSubscription = null;
        }
        if (fusedCallbackRef != null) {
            fusedCallbackRef.clear();
        }
        fusedCallbackRef = null;
        primaryCallback = null;
        secondaryCallback = null;
        if (locationManager != null) {
            LocationListener listener = locationListenerRef.get();
            if (listener != null) {
                locationManager.removeUpdates(listener);
            }
            locationManager = null;
        }
        if (locationListenerRef != null) {
            locationListenerRef.clear();
        }
        locationListenerRef = null;
        // Disposes pending permission subscriptions; unlike dispose, clear leaves the container
        // usable.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the settings dialog started in handleSettingsFailure
        // restarts the request; a cancelled dialog ends it with no listener called.
        if (requestCode == 4240 && resultCode == RESULT_OK) {
            requestLocation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must come before its listener, and the Fused client before its callback,
        // since each init needs the object before it; disposables is created last, so
        // requestSecondaryLocation must not run before onCreate finishes.
        initLocationManager();
        initFusedClient();
        initFusedCallback();
        initLocationListener();
        disposables = new CompositeDisposable();
    }

    @Override
    protected void onPause() {
        // Updates stop while paused; the Fused wrapper is released, so the next Google request
        // rebuilds it through restartLocationUpdates.
        if (locationManager != null) {
            LocationListener listener = locationListenerRef.get();
            if (listener != null) {
                locationManager.removeUpdates(listener);
            }
        }
        if (fusedClient != null) {
            FusedLocationCallbackWrapper callback = fusedCallbackRef.get();
            if (callback != null) {
                fusedClient.removeLocationUpdates(callback);
                callback.release();
            }
        }
        // The Yandex subscription is cancelled, but the field keeps referring to it.
        if (yandexSubscription != null && !yandexSubscription.isDisposed()) {
            yandexSubscription.dispose();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A request starts on resume only when no fix is saved yet and the config does not disable
        // it; this path does not reset locationReceived.
        if (LocationPreferences.getInstance().getSavedLocation() == null && !AppConfig.getInstance().isLocationRequestDisabled()) {
            requestLocation();
        }
    }

    /**
     * Text appended to each source's debug log message.
     */
    private String getGpsStatusText() {
        return LocationPreferences.getInstance().isGpsUsed() ? "using GPS" : "GPS not used";
    }
}
