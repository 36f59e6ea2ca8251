/*
 * Static setters that each assign one provider field of an AboutPresenter, one for each dependency
 * the presenter reads through its getters. They do no checks: null is stored as given, and a
 * second call replaces the earlier value.
 */
package ru.zenrenix.taxophone.ui.about;

import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.domain.guides.GuidesProvider;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;

public final class AboutPresenterInjector {
    public static void setAnalyticsProvider(AboutPresenter instance, Analytics analyticsProvider) {
        instance.analyticsProvider = analyticsProvider;
    }

    /**
     * Setting this after bindView does not change the show-guides flag already passed to the view,
     * because hasGuides is read only there.
     */
    public static void setGuidesProvider(AboutPresenter instance, GuidesProvider guidesProvider) {
        instance.guidesProvider = guidesProvider;
    }

    public static void setLoggingProvider(AboutPresenter instance, AppLogger loggingProvider) {
        instance.loggingProvider = loggingProvider;
    }

    public static void setTaxiCompanyProvider(AboutPresenter instance, TaxiCompanyProvider taxiCompanyProvider) {
        instance.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setVtmGroupProvider(AboutPresenter instance, VtmGroupProvider vtmGroupProvider) {
        instance.vtmGroupProvider = vtmGroupProvider;
    }
}
