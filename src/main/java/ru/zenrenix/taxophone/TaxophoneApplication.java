/*
 * Keeps a static reference to the running application and wraps its base context through
 * LocaleManager. In onCreate it sets up Firebase with Crashlytics and the session, builds the
 * AppInjector, initializes config and logging, and then starts the Google Maps SDK for the chosen
 * map types. The static accessors and Companion all read the one static field, which stays null
 * until onCreate assigns it.
 */
package ru.zenrenix.taxophone;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.zenrenix.taxophone.core.account.session.ActiveSession;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.di.AppInjector;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;

public final class TaxophoneApplication extends MultiDexApplication {

    private static TaxophoneApplication application;

    public static final Companion Companion = new Companion();

    public AppInjector injector;

    public static final TaxophoneApplication getApplication() {
        return Companion.getApplication2();
    }

    public static final Context instance() {
        return Companion.getContext();
    }

    /**
     * Dereferences the static field, so it throws NullPointerException if called before onCreate.
     */
    public static final AppInjector getInjector() {
        return application.injector;
    }

    public final AppInjector getAppComponent() {
        return injector;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Android calls this before onCreate, so the wrapped context is in place before any of the
        // onCreate steps run.
        super.attachBaseContext(LocaleManager.getInstance().wrapContext(base));
    }

    public final void setInjector(AppInjector appInjector) {
        this.injector = appInjector;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Assigned before the init steps so that code they run can already reach the application
        // through the static accessors.
        application = this;

        initFirebase();
        setInjector(new AppInjector(this));
        // Logging is initialized before initMaps registers a callback that logs through AppLogger.
        initLogging();
        initMaps();
    }

    private void initFirebase() {
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        ActiveSession.init();
    }

    private void initMaps() {
        MapSettings.MapType mapType = MapSettings.getInstance().getMapType();
        // GOOGLE triggers initialization only when the offline library is disabled;
        // GOOGLE_SATELLITE, CUSTOM, DOUBLE_GIS and OSM always do, and any other type skips it.
        if ((!MapSettings.getInstance().isOfflineLibraryEnabled()
                && mapType == MapSettings.MapType.GOOGLE) ||
                mapType == MapSettings.MapType.GOOGLE_SATELLITE ||
                mapType == MapSettings.MapType.CUSTOM ||
                mapType == MapSettings.MapType.DOUBLE_GIS ||
                mapType == MapSettings.MapType.OSM ) {
            MapsInitializer.initialize(
                    getApplicationContext(),
                    MapsInitializer.Renderer.LATEST,
                    renderer -> {
                        // Guards the switch, which would throw NullPointerException on a null enum
                        // value.
                        if (renderer == null) {
                            return;
                        }

                        AppLogger logger = AppLogger.getInstance();

                        switch (renderer) {
                            case LATEST:
                                logger.debug(GoogleMapView.class, "The latest version of the renderer is used");
                                break;
                            case LEGACY:
                                logger.debug(GoogleMapView.class, "The legacy version of the renderer is used.");
                                break;
                        }
                    }
            );
        }
    }

    private void initLogging() {
        AppConfig.init();
        AppLogger.getInstance().init();
    }

    public static final class Companion {

        private Companion() {} // приватный конструктор

        public final TaxophoneApplication getApplication2() {
            return application;
        }

        public final Context getContext() {
            return getApplication2();
        }

        public final TaxophoneApplication getInstance() {
            return application;
        }

        public final AppInjector getInjector() {
            // Goes through the static getInjector, so it shares that method's failure before
            // onCreate.
            return TaxophoneApplication.getInjector();
        }
    }
}
