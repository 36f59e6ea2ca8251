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
 * Setters used during injection to fill the public provider fields of SettingsPresenter2. Each
 * value is stored as given, with no null check. If null is passed, the matching getter throws as
 * if the field were never set.
 */
public final class SettingsPresenterInjector {

  public static void setAnalyticsProvider(SettingsPresenter2 instance, Analytics analyticsProvider) {
    instance.analyticsProvider = analyticsProvider;
  }

  public static void setAuthProvider(SettingsPresenter2 instance, AuthManager authProvider) {
    instance.authProvider = authProvider;
  }

  public static void setClientProvider(SettingsPresenter2 instance,
      AccountHolder clientProvider) {
    instance.clientProvider = clientProvider;
  }

  public static void setLocaleProvider(SettingsPresenter2 instance,
      LocaleManager localeProvider) {
    instance.localeProvider = localeProvider;
  }

  public static void setLoggingProvider(SettingsPresenter2 instance, AppLogger loggingProvider) {
    instance.loggingProvider = loggingProvider;
  }

  public static void setPushProvider(SettingsPresenter2 instance, PushProvider pushProvider) {
    instance.pushProvider = pushProvider;
  }

  public static void setConfigProvider(SettingsPresenter2 instance,
      TaxiCompanyProvider configProvider) {
    instance.configProvider = configProvider;
  }

  public static void setVtmGroupProvider(SettingsPresenter2 instance,
      VtmGroupProvider vtmGroupProvider) {
    instance.vtmGroupProvider = vtmGroupProvider;
  }
}
