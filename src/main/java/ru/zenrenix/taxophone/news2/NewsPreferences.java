/*
 * Stores per-group news state in AppConfig. Each key is a fixed prefix followed by the group key,
 * so the prefix "news_version" with the key g1 gives "news_versiong1", and a null key appends the
 * text "null". Four values are kept per group: the last synced news version, a comma-separated
 * list of news ids, an unread counter and a sync timestamp. The id list written by
 * saveCurrentNewsIds is read back by getCurrentNewsIds, and resetGroup clears all four values.
 */
package ru.zenrenix.taxophone.news2;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public class NewsPreferences {

    public static void removeVersion(@Nullable String tmKey) {
        final String KEY = "news_version" + tmKey;
        AppConfig.remove(KEY);
    }

    /**
     * Never goes below zero: when the count is 0, nothing is written.
     */
    public static void decrementUnreadNum(@Nullable String tmKey) {
        final String KEY = "unread_news_num" + tmKey;

        long num = AppConfig.getLong(KEY, 0);

        if (num > 0) {
            AppConfig.putLong(KEY, num - 1);
        }
    }

    /**
     * Returns null rather than an empty list when nothing is stored, and the list from
     * Arrays.asList is fixed-size; a stored "12,34" gives ["12", "34"].
     */
    public static List<String> getCurrentNewsIds(@Nullable String tmKey) {
        final String KEY = "current_news_id" + tmKey;

        String ids = AppConfig.getString(KEY);

        if (ids == null || ids.isEmpty()) {
            return null;
        }

        String[] parts = ids.split(",");

        // A value made only of commas splits into zero parts, because split drops trailing empty
        // strings.
        if (parts.length > 0) {
            return Arrays.asList(parts);
        }

        return null;
    }

    /**
     * NewsVersionLoader treats a value at or below -1 as having no saved version.
     */
    public static int getVersion(@Nullable String tmKey) {
        final String KEY = "news_version" + tmKey;

        return AppConfig.getInt(KEY);
    }

    public static long getUnreadNum(@Nullable String tmKey) {
        final String KEY = "unread_news_num" + tmKey;

        return AppConfig.getLong(KEY, 0);
    }

    static void incrementUnreadNum(@Nullable String tmKey) {
        final String KEY = "unread_news_num" + tmKey;

        // Unlike decrementUnreadNum, this has no bound check.
        long num = AppConfig.getLong(KEY, 0);
        AppConfig.putLong(KEY, num + 1);
    }

    public static void saveCurrentNewsIds(@Nullable List<NewsItem> news, @Nullable String tmKey) {
        final String KEY = "current_news_id" + tmKey;

        // A null or empty list returns without writing, so ids saved earlier stay in place.
        if (news == null || news.isEmpty()) {
            return;
        }

        StringBuilder ids = new StringBuilder();

        // Null items are skipped; items 12 and 34 build "12,34," and the trailing comma is then
        // cut.
        for (NewsItem item : news) {
            if (item != null) {
                ids.append(item.getItemId()).append(",");
            }
        }

        String val = ids.toString();

        // Reached when every item was null, so the earlier value is also kept.
        if (val.isEmpty()) {
            return;
        }

        if (val.endsWith(",") && val.length() > 1) {
            val = val.substring(0, val.length() - 1);
        }

        AppConfig.putString(KEY, val);
    }

    public static void saveVersion(int version, @Nullable String tmKey) {
        final String KEY = "news_version" + tmKey;
        AppConfig.putInt(KEY, version);
    }

    public static void saveUnreadNum(long num, @Nullable String tmKey) {
        final String KEY = "unread_news_num" + tmKey;
        AppConfig.putLong(KEY, num);
    }

    /**
     * Forgets the group's news: their version, ids, unread count and sync time.
     */
    public static void resetGroup(@Nullable String tmKey) {
        removeVersion(tmKey);
        AppConfig.remove("current_news_id" + tmKey);
        AppConfig.remove("unread_news_num" + tmKey);
        AppConfig.remove("news_timestamp" + tmKey);
    }

    public static void setTimestamp(long timestamp, @Nullable String tmKey) {
        final String KEY = "news_timestamp" + tmKey;
        AppConfig.putLong(KEY, timestamp);
    }

    public static long getTimestamp(@Nullable String tmKey) {
        final String KEY = "news_timestamp" + tmKey;

        return AppConfig.getLong(KEY, 0);
    }

    /**
     * Removes the raw key as given, with no group suffix added.
     */
    public static void removeKey(String key) {
        AppConfig.remove(key);
    }
}
