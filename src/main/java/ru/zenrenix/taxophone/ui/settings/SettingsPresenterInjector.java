package ru.zenrenix.taxophone.ui.settings;

import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;

/**
 * Setters used during injection to fill the public provider fields of SettingsPresenterImpl. Each
 * value is stored as given, with no null check. If null is passed, the matching getter throws as
 * if the field were never set.
 */
public final class SettingsPresenterInjector {

  public static void setAnalyticsProvider(SettingsPresenterImpl instance, Analytics analyticsProvider) {
    instance.analyticsProvider = analyticsProvider;
  }

  public static void setAuthProvider(SettingsPresenterImpl instance, AuthManager authProvider) {
    instance.authProvider = authProvider;
  }

  public static void setClientProvider(SettingsPresenterImpl instance,
      AccountHolder clientProvider) {
    instance.clientProvider = clientProvider;
  }

  public static void setLocaleProvider(SettingsPresenterImpl instance,
      LocaleManager localeProvider) {
    instance.localeProvider = localeProvider;
  }

  public static void setLoggingProvider(SettingsPresenterImpl instance, AppLogger loggingProvider) {
    instance.loggingProvider = loggingProvider;
  }

  public static void setPushProvider(SettingsPresenterImpl instance, PushProvider pushProvider) {
    instance.pushProvider = pushProvider;
  }

  public static void setConfigProvider(SettingsPresenterImpl instance,
      TaxiCompanyProvider configProvider) {
    instance.configProvider = configProvider;
  }

  public static void setVtmGroupProvider(SettingsPresenterImpl instance,
      VtmGroupProvider vtmGroupProvider) {
    instance.vtmGroupProvider = vtmGroupProvider;
  }
}
