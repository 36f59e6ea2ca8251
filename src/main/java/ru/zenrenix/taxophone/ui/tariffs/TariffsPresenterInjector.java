/*
 * Writes each injected dependency directly to the matching public field of TariffsPresenterImpl,
 * one static setter per field. The company and group providers are read by getTariffsText when
 * content loads. The logger is used by the link handler for callto, intent, market and http links.
 * Analytics serves the activity's screen-view logging.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;

public final class TariffsPresenterInjector {
    public static void setAnalyticsProvider(TariffsPresenterImpl presenter, Analytics analyticsProvider) {
        presenter.analyticsProvider = analyticsProvider;
    }

    public static void setLoggingProvider(TariffsPresenterImpl presenter, AppLogger loggingProvider) {
        presenter.loggingProvider = loggingProvider;
    }

    public static void setTaxiCompanyProvider(TariffsPresenterImpl presenter, TaxiCompanyProvider taxiCompanyProvider) {
        presenter.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setVtmGroupProvider(TariffsPresenterImpl presenter, VtmGroupProvider vtmGroupProvider) {
        presenter.vtmGroupProvider = vtmGroupProvider;
    }
}
