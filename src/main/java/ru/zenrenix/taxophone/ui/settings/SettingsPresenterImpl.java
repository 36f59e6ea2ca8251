/*
 * Drives the settings screen by filling an attached SettingsScreen with the city, language,
 * location, push and mailing rows, each with a title or current state and a callback. The
 * constructor calls init so the application's presenter component injects the providers. refresh
 * then reads those providers and pushes everything into the view. The callbacks run later on user
 * action and reach analytics, activities and providers; the mailing callback starts an Rx chain
 * that saves the profile, reloads bonus info and redraws the mailing row on the main thread.
 * attachView must come before refresh, and each provider must be set before its getter is used, or
 * an uninitialized-property exception is thrown.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.City;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

public final class SettingsPresenterImpl implements SettingsPresenter {

  /**
   * Used for the permission checks, toasts and activity starts; it is set once in the constructor.
   */
  private final Context appContext;

  /**
   * Collects the profile-save subscriptions so dispose can cancel any still running; after
   * disposal, RxJava's CompositeDisposable disposes anything added later straight away.
   */
  private final io.reactivex.disposables.CompositeDisposable disposables;
  /**
   * Set only by attachView; every read below throws if it is still null.
   */
  private SettingsScreen view;
  /**
   * These are public so the injector setters can assign them; each getter below throws if its
   * field is still null.
   */
  public Analytics analyticsProvider;
  public AuthManager authProvider;
  public AccountHolder clientProvider;
  public LocaleManager localeProvider;
  public AppLogger loggingProvider;
  public PushProvider pushProvider;
  public TaxiCompanyProvider configProvider;
  public VtmGroupProvider vtmGroupProvider;

  public SettingsPresenterImpl(Context context) {
    // Fails on a null context before anything is stored.
    Intrinsics.checkNotNullParameter(context, "context");
    this.appContext = context;
    this.disposables = new io.reactivex.disposables.CompositeDisposable();
    // Injection runs inside the constructor, so the providers are requested before any other
    // method can be called.
    init();
  }

  private final boolean isCityChangeAllowed() {
    return getVtmGroupProvider().isCitySelectionAvailable();
  }

  /**
   * Prefers the live selected city's name and falls back to the saved name; for example, a null
   * city or a city named "" both return getSavedSelectedCity().
   */
  private final String getSelectedCityName() {
    City city = getVtmGroupProvider().getSelectedCity();
    CharSequence cityName = city == null ? null : city.getName();
    if (cityName == null || cityName.length() == 0) {
      String selectedCity = getVtmGroupProvider().getSavedSelectedCity();
      Intrinsics.checkNotNullExpressionValue(selectedCity, "vtmGroupProvider.savedSelectedCity");
      return selectedCity;
    }
    String selectedCity = city.getName();
    if (selectedCity == null) {
      selectedCity = getVtmGroupProvider().getSavedSelectedCity();
      Intrinsics.checkNotNullExpressionValue(selectedCity, "vtmGroupProvider.savedSelectedCity");
    }
    return selectedCity;
  }

  private final Function0<Unit> createCityAction() {
    // The lambda is built now but runs only on tap, in this order: the menu analytics event, the
    // tracking call, then the city picker is started.
    return () -> {
      onCityMenuClick(this);
      getAnalyticsProvider().trackCityListOpened();
      SelectCityActivity.start(getAppContext(this));
      return Unit.INSTANCE;
    };
  }

  private final Function0<Unit> createLanguageAction() {
    return () -> {
      onLanguageMenuClick(this);
      getAnalyticsProvider().trackLanguageListOpened();
      SelectLangActivity.start(getAppContext(this));
      return Unit.INSTANCE;
    };
  }

  /**
   * Capitalises the current locale's display name; for example, "español" becomes "Español", an
   * empty name stays "", and a null locale gives "".
   */
  private final String getLanguageName() {
    Locale locale = getLocaleProvider().getLocale();
    String displayLanguage = locale == null ? null : locale.getDisplayLanguage();
    String str = "";
    if (displayLanguage == null) return str;
    if (displayLanguage.length() > 0) {
      // Capitalize the first letter of the language name
      StringBuilder sb = new StringBuilder();
      char charAt = displayLanguage.charAt(0);
      String firstLetter;
      // Only a lowercase first character is titlecased with the default locale; any other first
      // character is kept as it is.
      if (Character.isLowerCase(charAt)) {
        Locale defaultLocale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(defaultLocale, "getDefault()");
        firstLetter = CharsKt.titlecase(charAt, defaultLocale);
      } else {
        firstLetter = String.valueOf(charAt);
      }
      sb.append(firstLetter.toString());
      String rest = displayLanguage.substring(1);
      Intrinsics.checkNotNullExpressionValue(rest, "(this as java.lang.String).substring(startIndex)");
      displayLanguage = sb.append(rest).toString();
    }
    str = displayLanguage == null ? str : displayLanguage;
    return str;
  }

  private final boolean isPushEnabled() {
    return getPushProvider().isPushEnabled();
  }

  private final Function1<Boolean, Unit> createPushToggleListener() {
    // Passes the new switch value straight to the push provider, then logs an event with an empty
    // bundle.
    return enabled -> {
      getPushProvider().setPushEnabled(enabled);
      getAnalyticsProvider().logEvent("on_push_change", new Bundle());
      return Unit.INSTANCE;
    };
  }

  /**
   * checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted; both fine and coarse location
   * must be granted, so coarse alone shows the switch as off.
   */
  private final boolean hasLocationPermission() {
    boolean isSuccess =
        androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_FINE_LOCATION") == 0;
    boolean isSuccess1 =
        androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_COARSE_LOCATION") == 0;
    return isSuccess && isSuccess1;
  }

  private final Function1<Boolean, Unit> createLocationToggleListener() {
    // The switch value is ignored: either flip opens this app's system details page, where the
    // user changes permissions, and the shown state is read again only on the next refresh.
    return enabled -> {
      // Opens the system settings page of this app
      try {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getAppContext(this).getPackageName(), null));
        // Analytics and onLocationSettingsOpened run only if startActivity returns; if
        // startActivity throws, for example with no activity to handle the intent, the error is
        // logged and a toast is shown instead.
        getAppContext(this).startActivity(intent);
        getAnalyticsProvider().logEvent("on_nav_change", new Bundle());
        getVtmGroupProvider().onLocationSettingsOpened();
      } catch (Exception error) {
        getLoggingProvider().logError(error);
        Toast.makeText(getAppContext(this), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
      }
      return Unit.INSTANCE;
    };
  }

  private final boolean hasOrderPhone() {
    // True only when bonus info exists and carries a non-empty phone.
    BonusInfo bonusInfo = getClientProvider().getBonusInfo();
    CharSequence phone = bonusInfo == null ? null : bonusInfo.getPhone();
    return phone != null && phone.length() > 0;
  }

  private final boolean isSubmitEnabled() {
    // With no bonus info this is false, so the mailing switch is shown as off.
    BonusInfo bonusInfo = getClientProvider().getBonusInfo();
    CharSequence phone = bonusInfo == null ? null : bonusInfo.getPhone();
    boolean hasPhone = phone != null && phone.length() > 0;
    boolean mailingEnabled = bonusInfo == null ? false : bonusInfo.isMailingEnabled();
    return hasPhone && mailingEnabled;
  }

  private final Function1<Boolean, Unit> createSaveProfileListener() {
    // The save runs only if the user name, user phone and email are all non-empty; if any is
    // empty, only the toast is shown. A null user name or phone throws from the not-null checks
    // before that point.
    return enabled -> {
      String userName = getAuthProvider().getUserName();
      CharSequence userPhone = getAuthProvider().getUserPhone();
      String email = getClientProvider().getEmail();
      Intrinsics.checkNotNullExpressionValue(userName, "userName");
      if (userName.length() > 0) {
        Intrinsics.checkNotNullExpressionValue(userPhone, "userPhone");
        if (userPhone.length() > 0 && email != null && email.length() > 0) {
          BonusInfo bonusInfo = getClientProvider().getBonusInfo();
          // Passes the user name, the account email, the bonus-info comment (null without bonus
          // info) and the switch value.
          onSaveUserInfo(this, userName, email, bonusInfo == null ? null : bonusInfo.getComment(), enabled);
          getAnalyticsProvider().logEvent("on_mail_change", new Bundle());
          return Unit.INSTANCE;
        }
      }
      Toast.makeText(getAppContext(this), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
      return Unit.INSTANCE;
    };
  }

  private final boolean isNotAuthorized() {
    return !getAuthProvider().isAuthorized();
  }

  // Saves the user info, then reloads the client data
  private final void saveUserInfo(String userName, String userPhone, String comment,
      boolean isSaveAlways) {
    // The profile update, then the bonus-info reload, run on the io scheduler, and the results are
    // handled on the main thread, where the view may be touched.
    Disposable disposable = getClientProvider().updateProfile(userName, userPhone, comment, isSaveAlways)
        .flatMap(saved -> getClientProvider().loadBonusInfo()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(list -> refreshView(), error -> handleSaveError(error));
    disposables.add(disposable);
  }

  private final void refreshView() {
    // Reads the cached bonus info from the client provider, not the loaded value; while it is null
    // the row is left as it is.
    if (getClientProvider().getBonusInfo() == null) {
      return;
    }
    if (view != null) {
      view.setMailInfoState(createSaveProfileListener(), isSubmitEnabled(), !isNotAuthorized(), hasOrderPhone());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
  }

  private final void handleSaveError(Throwable error) {
    // A null error skips logging and the toast, but the row is still redrawn.
    if (error != null) {
      getLoggingProvider().logError(error);
      Toast.makeText(this.appContext, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }
    if (view != null) {
      view.setMailInfoState(createSaveProfileListener(), isSubmitEnabled(), !isNotAuthorized(), hasOrderPhone());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
  }

  private final void sendCitiesListEvent() {
    getAnalyticsProvider().logEvent("on_menu_cities_list", new Bundle());
  }

  private final void sendLanguagesListEvent() {
    getAnalyticsProvider().logEvent("on_menu_languages_list", new Bundle());
  }

  @Override
  public VtmGroupProvider getBackStack() {
    return getVtmGroupProvider();
  }

  @Override
  public Analytics getRouter() {
    return getAnalyticsProvider();
  }

  @Override
  public void attachView(SettingsScreen view) {
    Intrinsics.checkNotNullParameter(view, "view");

    this.view = view;
  }

  @Override
  public void detachView() {
  }

  /**
   * Only logs the open event; the rows are filled by refresh.
   */
  @Override
  public void initialize() {
    getAnalyticsProvider().logEvent("on_settings_open", new Bundle());
  }

  @Override
  public void refresh() {
    if (view != null) {
      view.setChangeCityAction(createCityAction(), this.isCityChangeAllowed());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view2 = this.view;
    if (view2 != null) {
      view2.setChangeCityTitle(R.string.settings_view_change_city_title);
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view3 = this.view;
    if (view3 != null) {
      view3.setChangeCitySubtitle(this.getSelectedCityName());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view4 = this.view;
    if (view4 != null) {
      view4.setChangeLanguageAction(createLanguageAction());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view5 = this.view;
    if (view5 != null) {
      view5.setChangeLanguageTitle(R.string.settings_view_change_language_title);
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view6 = this.view;
    if (view6 != null) {
      view6.setChangeLanguageSubtitle(this.getLanguageName());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view7 = this.view;
    if (view7 != null) {
      view7.setNavigationState(createLocationToggleListener(), hasLocationPermission());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view8 = this.view;
    if (view8 != null) {
      view8.setPushInfoState(createPushToggleListener(), isPushEnabled());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
    SettingsScreen view9 = this.view;
    if (view9 != null) {
      view9.setMailInfoState(createSaveProfileListener(), isSubmitEnabled(), !isNotAuthorized(), hasOrderPhone());
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("view");
      throw null;
    }
  }

  /**
   * Each provider getter below follows this pattern: return the injected field, or throw naming it
   * if it was never set.
   */
  public final Analytics getAnalyticsProvider() {
    Analytics analytics = this.analyticsProvider;
    if (analytics != null) {
      return analytics;
    }
    Intrinsics.throwUninitializedPropertyAccessException("analyticsProvider");
    throw null;
  }

  public final AuthManager getAuthProvider() {
    AuthManager authManager = this.authProvider;
    if (authManager != null) {
      return authManager;
    }
    Intrinsics.throwUninitializedPropertyAccessException("authProvider");
    throw null;
  }

  public final AccountHolder getClientProvider() {
    if (clientProvider != null) {
      return clientProvider;
    }
    Intrinsics.throwUninitializedPropertyAccessException("clientProvider");
    throw null;
  }

  public final LocaleManager getLocaleProvider() {
    if (localeProvider != null) {
      return localeProvider;
    }
    Intrinsics.throwUninitializedPropertyAccessException("localeProvider");
    throw null;
  }

  public final AppLogger getLoggingProvider() {
    if (loggingProvider != null) {
      return loggingProvider;
    }
    Intrinsics.throwUninitializedPropertyAccessException("loggingProvider");
    throw null;
  }

  public final PushProvider getPushProvider() {
    if (pushProvider != null) {
      return pushProvider;
    }
    Intrinsics.throwUninitializedPropertyAccessException("pushProvider");
    throw null;
  }

  public final VtmGroupProvider getVtmGroupProvider() {
    if (vtmGroupProvider != null) {
      return vtmGroupProvider;
    }
    Intrinsics.throwUninitializedPropertyAccessException("vtmGroupProvider");
    throw null;
  }

  public void init() {
    // Needs the application singleton and its component to exist before any presenter is
    // constructed.
    TaxophoneApplication.Companion.getInstance().getAppComponent().getPresenterComponent().inject(this);
  }
  @Override
  public AppLogger getErrorHandler() {
    return getLoggingProvider();
  }

  @Override
  public void dispose() {
    // The guard makes repeated calls harmless.
    if (!disposables.isDisposed()) {
      disposables.dispose();
    }
  }

  /**
   * These static helpers let the callback lambdas reach this instance's private members and
   * context.
   */
  public static final void onCityMenuClick(SettingsPresenterImpl p) {
    p.sendCitiesListEvent();
  }
  public static final void onLanguageMenuClick(SettingsPresenterImpl p) {
    p.sendLanguagesListEvent();
  }

  public static final Context getAppContext(SettingsPresenterImpl p) {
    return p.appContext;
  }

  public static final void onSaveUserInfo(SettingsPresenterImpl p, String userName, String userPhone,
      String comment, boolean isSaveAlways) {
    p.saveUserInfo(userName, userPhone, comment, isSaveAlways);
  }

}
