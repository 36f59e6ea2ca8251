/*
 * Static setters that each assign one of eight dependency fields of AuthPresenterImpl. Each stores
 * its argument as given, null included, and a later call replaces the earlier value.
 */
package ru.zenrenix.taxophone.ui.auth;

import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;

public final class UserAuthInjector {
    /**
     * Field names end in Provider even where the type is a manager or holder, so trace uses by
     * field name rather than by type.
     */
    public static void setAnalyticsProvider(AuthPresenterImpl instance, Analytics analyticsProvider) {
        instance.analyticsProvider = analyticsProvider;
    }

    public static void setAuthProvider(AuthPresenterImpl instance, AuthManager authProvider) {
        instance.authProvider = authProvider;
    }

    /**
     * The AccountHolder is stored under the name clientInfoProvider.
     */
    public static void setClientInfoProvider(AuthPresenterImpl instance, AccountHolder clientInfoProvider) {
        instance.clientInfoProvider = clientInfoProvider;
    }

    public static void setLocaleProvider(AuthPresenterImpl instance, LocaleManager localeProvider) {
        instance.localeProvider = localeProvider;
    }

    public static void setLoggingProvider(AuthPresenterImpl instance, AppLogger loggingProvider) {
        instance.loggingProvider = loggingProvider;
    }

    public static void setPushProvider(AuthPresenterImpl instance, PushProvider pushProvider) {
        instance.pushProvider = pushProvider;
    }

    public static void setTaxiCompanyProvider(AuthPresenterImpl instance, TaxiCompanyProvider taxiCompanyProvider) {
        instance.taxiCompanyProvider = taxiCompanyProvider;
    }

    public static void setVtmGroupProvider(AuthPresenterImpl instance, VtmGroupProvider vtmGroupProvider) {
        instance.vtmGroupProvider = vtmGroupProvider;
    }
}
