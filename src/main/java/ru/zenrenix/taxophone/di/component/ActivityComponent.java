/*
 * Creates the presenter and view of each activity screen, both built with the Activity that the
 * ActivityModule holds, and attaches them to the activity through static setter classes. A
 * component comes only from Builder: activityModule or module stores the module, and build wraps
 * it. The activity is read from the module at each inject call, not at build time. Apart from the
 * module, no state is shared between inject calls.
 */
package ru.zenrenix.taxophone.di.component;

import android.app.Activity;

import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.di.module.ActivityModule;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivityInjector;
import ru.zenrenix.taxophone.ui.auth.AuthPresenterImpl;
import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.ui.auth.UserAuthInjector;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingBinder;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenterImpl;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingView;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivityInjector;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenterImpl;
import ru.zenrenix.taxophone.ui.settings.SettingsView;
import ru.zenrenix.taxophone.ui.sharing.ReferralSharingPresenter;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivityInjector;
import ru.zenrenix.taxophone.ui.sharing.SharingView;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivityInjector;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsView;

/**
 * Hand-written injector of the MVP activities: each inject creates the screen's presenter and view
 * with the module's activity and sets them through the screen's injector class. The presenters
 * other than AuthPresenterImpl fill their providers themselves through TaxophoneApplication's
 * AppInjector.
 */
public class ActivityComponent {

    /**
     * The only field; every inject reads the activity through it, so a component stays bound to
     * the module it was built with.
     */
    private final ActivityModule module;

    /**
     * Private, so components come only from Builder.build.
     */
    private ActivityComponent(ActivityModule module) {
        this.module = module;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fills all eight providers before the presenter is handed to the activity, so the activity
     * never holds a presenter that lacks them; the view is created afterwards with the activity
     * read again from the module.
     */
    public void inject(AuthActivity activity) {
        AuthPresenterImpl presenter = new AuthPresenterImpl(getActivity());
        UserAuthInjector.setAnalyticsProvider(presenter, Analytics.getInstance());
        UserAuthInjector.setAuthProvider(presenter, AuthManager.getInstance());
        UserAuthInjector.setClientInfoProvider(presenter, AccountHolder.getInstance());
        UserAuthInjector.setLocaleProvider(presenter, LocaleManager.getInstance());
        UserAuthInjector.setLoggingProvider(presenter, AppLogger.getInstance());
        UserAuthInjector.setPushProvider(presenter, PushProvider.getInstance());
        UserAuthInjector.setTaxiCompanyProvider(presenter, TaxiCompanyProvider.getInstance());
        UserAuthInjector.setVtmGroupProvider(presenter, VtmGroupProvider.getInstance());
        AuthActivityInjector.setPresenter(activity, presenter);
        AuthActivityInjector.setAuthView(activity, new AuthView(getActivity()));
    }

    /**
     * The settings presenter is created with only the activity; its providers are set by
     * AppInjector.inject, which this class never calls.
     */
    public void inject(SettingsActivity activity) {
        SettingsActivityInjector.setPresenter(activity, new SettingsPresenterImpl(getActivity()));
        SettingsActivityInjector.setView(activity, new SettingsView(getActivity()));
    }

    /**
     * Same pattern as settings: presenter first, then view, both from the module's activity.
     */
    public void inject(TariffsActivity activity) {
        TariffsActivityInjector.setPresenter(activity, new TariffsPresenterImpl(getActivity()));
        TariffsActivityInjector.setView(activity, new TariffsView(getActivity()));
    }

    /**
     * Sets the view before the presenter, the reverse of the other screens.
     */
    public void inject(SharingActivity activity) {
        SharingActivityInjector.setView(activity, new SharingView(getActivity()));
        SharingActivityInjector.setPresenter(activity, new ReferralSharingPresenter(getActivity()));
    }

    /**
     * Uses FundsFillingBinder's injectPresenter and injectView rather than set methods, presenter
     * first.
     */
    public void inject(FundsFillingActivity activity) {
        FundsFillingBinder.injectPresenter(activity, new FundsFillingPresenterImpl(getActivity()));
        FundsFillingBinder.injectView(activity, new FundsFillingView(getActivity()));
    }

    /**
     * Asks the module on every call rather than caching the activity.
     */
    private Activity getActivity() {
        return module.getActivity();
    }

    /**
     * build checks nothing, so without activityModule or module the component has a null module,
     * and every inject then throws NullPointerException when it reads the activity.
     */
    public static final class Builder {

        private ActivityModule module;

        public Builder activityModule(ActivityModule module) {
            this.module = module;
            return this;
        }

        /**
         * Alias of activityModule; a later call of either replaces the module stored earlier.
         */
        public Builder module(ActivityModule module) {
            return activityModule(module);
        }

        /**
         * Each call makes a new component from the module stored so far, so one builder can
         * produce several components sharing that module.
         */
        public ActivityComponent build() {
            return new ActivityComponent(module);
        }
    }
}
