package ru.zenrenix.taxophone.core.locale;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.locale.models.LanguageItem;

/**
 * Singleton that keeps the language chosen in the settings and applies it to contexts. With no
 * language chosen the app follows the language of the system. The choice is kept in its own
 * preferences file, because wrapContext runs from attachBaseContext, before the application and
 * AppConfig are set up.
 */
public class LocaleManager {

    private static final String PREFERENCES_NAME = "locale_settings";
    private static final String KEY_LANGUAGE = "language";

    /**
     * The language the app falls back to when the language of the system is not one of its own.
     */
    private static final String DEFAULT_LANGUAGE = "ru";
    private static final String[] APP_LANGUAGES = {"ru", "en", "tg", "tt"};

    private static LocaleManager instance;

    private Context context;

    public static LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    /**
     * Returns base unchanged while no language is chosen, otherwise a context whose resources use
     * the chosen locale.
     */
    public Context wrapContext(Context base) {
        context = base;
        String language = getSelectedLanguage();
        if (language == null) {
            return base;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    /**
     * The chosen locale, or the locale of the system when none is chosen.
     */
    public Locale getLocale() {
        String language = getSelectedLanguage();
        if (language == null) {
            return getSystemLocale();
        }
        return new Locale(language);
    }

    /**
     * Locale for String.format of costs, e.g. with the pattern of PaymentManager.getPaymentDescription.
     */
    public Locale getCostFormat() {
        return getLocale();
    }

    /**
     * True when the language of the system is not one of the app's languages; the list then tells
     * the system item and the default language apart from the others.
     */
    public boolean isExtendedLanguages() {
        return !isAppLanguage(getSystemLocale().getLanguage());
    }

    /**
     * The system item, then the app's languages, the default one marked DEFAULT.
     */
    public List<LanguageItem> getLanguages() {
        List<LanguageItem> languages = new ArrayList<>();
        languages.add(new LanguageItem(getSystemLocale().getLanguage(), LanguageItem.LanguageType.SYSTEM));
        for (String language : APP_LANGUAGES) {
            languages.add(new LanguageItem(language, language.equals(DEFAULT_LANGUAGE)
                    ? LanguageItem.LanguageType.DEFAULT
                    : LanguageItem.LanguageType.LANGUAGE));
        }
        return languages;
    }

    /**
     * The system item counts as selected while no language is chosen.
     */
    public boolean isLanguageSelected(LanguageItem item) {
        String language = getSelectedLanguage();
        if (item.getType() == LanguageItem.LanguageType.SYSTEM) {
            return language == null;
        }
        return item.getCode().equals(language);
    }

    /**
     * Stores the choice; the system item clears it. Call applyLocale afterwards to use it.
     */
    public void setLanguage(LanguageItem item) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (item.getType() == LanguageItem.LanguageType.SYSTEM) {
            editor.remove(KEY_LANGUAGE);
        } else {
            editor.putString(KEY_LANGUAGE, item.getCode());
        }
        editor.apply();
    }

    /**
     * True when the activity's resources show another language than getLocale.
     */
    public boolean isLocaleChanged(Activity activity) {
        Locale shown = activity.getResources().getConfiguration().locale;
        return shown == null || !shown.getLanguage().equals(getLocale().getLanguage());
    }

    /**
     * Makes getLocale the default locale and the locale of the application's resources.
     */
    public void applyLocale() {
        Locale locale = getLocale();
        Locale.setDefault(locale);
        Resources resources = getContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private boolean isAppLanguage(String language) {
        for (String appLanguage : APP_LANGUAGES) {
            if (appLanguage.equals(language)) {
                return true;
            }
        }
        return false;
    }

    private Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    private String getSelectedLanguage() {
        return getPreferences().getString(KEY_LANGUAGE, null);
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Context getContext() {
        Context application = TaxophoneApplication.instance();
        return application != null ? application : context;
    }
}
