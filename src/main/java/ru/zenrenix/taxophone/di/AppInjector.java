/*
 * Fills the providers of presenters and adapters from singletons fetched through getInstance at
 * the moment each inject method runs. The only state it keeps is the application it was built
 * with. All the component getters lead callers to the same inject methods on this one object. Each
 * inject passes its target and one provider at a time to static setters of a helper class named
 * for that target.
 */
package ru.zenrenix.taxophone.di;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.ui.about.AboutPresenter;
import ru.zenrenix.taxophone.ui.about.AboutPresenterInjector;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenterImpl;
import ru.zenrenix.taxophone.ui.funds_filling.PaymentOptionsInjector;
import ru.zenrenix.taxophone.ui.news.NewsAdapter;
import ru.zenrenix.taxophone.ui.news.NewsAdapterBinder;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenterImpl;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenterInjector;
import ru.zenrenix.taxophone.ui.sharing.ReferralSharingPresenter;
import ru.zenrenix.taxophone.ui.sharing.SharingInjector;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterInjector;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapterHelper;

/**
 * The DI root that TaxophoneApplication creates. The providers are the app's singletons; each
 * inject sets them on its target through the target's injector class. One object stands for the
 * app, presenter, UI, view and fragment components that the callers ask for by name.
 */
public class AppInjector {

    /**
     * Kept for the life of the injector; only inject(ChoiceAdapter) reads it, passing it on as the
     * adapter's context.
     */
    private final TaxophoneApplication application;

    /**
     * Only stores the application and calls nothing, so building the injector touches none of the
     * singletons; they are first fetched when an inject method runs.
     */
    public AppInjector(TaxophoneApplication application) {
        this.application = application;
    }

    /**
     * Every component getter below returns this same instance, so getAppComponent,
     * getPresenterComponent and fragmentComponent all lead to the same inject methods and the same
     * application.
     */
    public AppInjector getAppComponent() {
        return this;
    }

    public AppInjector getComponent() {
        return this;
    }

    public AppInjector getPresenterComponent() {
        return this;
    }

    public AppInjector getPresentersComponent() {
        return this;
    }

    public AppInjector getUiComponent() {
        return this;
    }

    public AppInjector getViewComponent() {
        return this;
    }

    public AppInjector mainActivityComponent() {
        return this;
    }

    public AppInjector fragmentComponent() {
        return this;
    }

    /**
     * Sets eight providers on the settings presenter; its config provider is the
     * TaxiCompanyProvider singleton, while AppConfig is given only to the sharing presenter.
     */
    public void inject(SettingsPresenterImpl presenter) {
        SettingsPresenterInjector.setAnalyticsProvider(presenter, Analytics.getInstance());
        SettingsPresenterInjector.setAuthProvider(presenter, AuthManager.getInstance());
        SettingsPresenterInjector.setClientProvider(presenter, AccountHolder.getInstance());
        SettingsPresenterInjector.setLocaleProvider(presenter, LocaleManager.getInstance());
        SettingsPresenterInjector.setLoggingProvider(presenter, AppLogger.getInstance());
        SettingsPresenterInjector.setPushProvider(presenter, PushProvider.getInstance());
        SettingsPresenterInjector.setConfigProvider(presenter, TaxiCompanyProvider.getInstance());
        SettingsPresenterInjector.setVtmGroupProvider(presenter, VtmGroupProvider.getInstance());
    }

    /**
     * The tariffs presenter gets four providers, the same analytics, logging, company and group
     * singletons that the settings and about presenters receive.
     */
    public void inject(TariffsPresenterImpl presenter) {
        TariffsPresenterInjector.setAnalyticsProvider(presenter, Analytics.getInstance());
        TariffsPresenterInjector.setLoggingProvider(presenter, AppLogger.getInstance());
        TariffsPresenterInjector.setTaxiCompanyProvider(presenter, TaxiCompanyProvider.getInstance());
        TariffsPresenterInjector.setVtmGroupProvider(presenter, VtmGroupProvider.getInstance());
    }

    /**
     * Like the tariffs injection plus GuidesProvider, which no other target in this class
     * receives.
     */
    public void inject(AboutPresenter presenter) {
        AboutPresenterInjector.setAnalyticsProvider(presenter, Analytics.getInstance());
        AboutPresenterInjector.setGuidesProvider(presenter, GuidesProvider.getInstance());
        AboutPresenterInjector.setLoggingProvider(presenter, AppLogger.getInstance());
        AboutPresenterInjector.setTaxiCompanyProvider(presenter, TaxiCompanyProvider.getInstance());
        AboutPresenterInjector.setVtmGroupProvider(presenter, VtmGroupProvider.getInstance());
    }

    /**
     * The sharing presenter gets AppConfig as its promotion provider and, unlike the other
     * presenters here, no VtmGroupProvider or TaxiCompanyProvider.
     */
    public void inject(ReferralSharingPresenter presenter) {
        SharingInjector.setLoggingProvider(presenter, AppLogger.getInstance());
        SharingInjector.setPromotionProvider(presenter, AppConfig.getInstance());
        SharingInjector.setAnalyticsProvider(presenter, Analytics.getInstance());
    }

    /**
     * The news adapter gets only locale and logging, through NewsAdapterBinder rather than an
     * injector class.
     */
    public void inject(NewsAdapter adapter) {
        NewsAdapterBinder.setLocaleProvider(adapter, LocaleManager.getInstance());
        NewsAdapterBinder.setLoggingProvider(adapter, AppLogger.getInstance());
    }

    /**
     * Passes the logger, account holder and analytics singletons to PaymentOptionsInjector's
     * setWallet, setRouter and setNavigator, in that order.
     */
    public void inject(FundsFillingPresenterImpl presenter) {
        PaymentOptionsInjector.setWallet(presenter, AppLogger.getInstance());
        PaymentOptionsInjector.setRouter(presenter, AccountHolder.getInstance());
        PaymentOptionsInjector.setNavigator(presenter, Analytics.getInstance());
    }

    /**
     * The application, not an activity, becomes the adapter's context, so the adapter holds no
     * reference to any screen.
     */
    public void inject(ChoiceAdapter adapter) {
        ChoiceAdapterHelper.setContext(adapter, application);
    }
}
