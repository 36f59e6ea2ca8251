/*
 * Static setters that assign NewsAdapter's public localeProvider and loggingProvider fields from
 * outside the adapter; bindDate and body link handling read them later.
 */
package ru.zenrenix.taxophone.ui.news;

import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;

public final class NewsAdapterBinder {

    public static void setLocaleProvider(NewsAdapter adapter, LocaleManager localeProvider) {
        adapter.localeProvider = localeProvider;
    }

    public static void setLoggingProvider(NewsAdapter adapter, AppLogger loggingProvider) {
        adapter.loggingProvider = loggingProvider;
    }
}
