/*
 * Turns news data into NewsItem objects from two sources: a JSON reply whose data.news array holds
 * news objects, and a flat string map such as a push payload. parseNewsList walks the array and
 * hands each object to parseNews, dropping items that fail instead of failing the whole list.
 * parseNewsFromMap checks keys and values itself and returns null on the first bad one. Both paths
 * read create_time with the pattern yyyyMMddHHmmss and valid_date with yyyyMMdd, in the default
 * locale.
 */
package ru.zenrenix.taxophone.news2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

public class NewsParser {

    @Nullable
    private NewsItem parseNews(JsonObject jNews, @Nullable String vtmKey) {
        // New formatter instances are made on each call; the pattern expects 14 digits: year,
        // month, day, hour, minute and second.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        SimpleDateFormat validFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        NewsItem news = null;

        try {
            // id, header, body, create_time, is_action, picture_url and version must be present,
            // because a missing one makes get return null and the resulting NullPointerException
            // is caught below; picture_url may be JSON null, and valid_date may be absent or null.
            news = new NewsItem(
                    jNews.get("id").getAsLong(),
                    jNews.get("header").getAsString(),
                    jNews.get("body").getAsString(),
                    timeStampFormat.parse(jNews.get("create_time").getAsString()),
                    vtmKey,
                    jNews.get("is_action").getAsBoolean(),
                    jNews.get("picture_url").isJsonNull() ? null : jNews.get("picture_url").getAsString(),
                    jNews.get("valid_date") != null && !jNews.get("valid_date").isJsonNull()
                            ? validFormat.parse(jNews.get("valid_date").getAsString())
                            : null,
                    jNews.get("version").getAsInt()
            );
        } catch (JsonParseException | IllegalStateException | ParseException | NullPointerException e) {
            // Any bad field turns the whole item into null, which parseNewsList then skips.
            AppLogger.getInstance().logCaughtError(e);
        }

        return news;
    }

    private boolean parseBoolean(String val) {
        // Only the exact lowercase string "true" counts; null, "TRUE" or "1" all give false.
        return val != null && val.equals(Boolean.TRUE.toString());
    }

    /**
     * Checks only that the keys are present; a key mapped to null or to an empty string still
     * passes, so parseNewsFromMap checks the values again.
     */
    private boolean hasRequiredKeys(@NonNull Map<String, String> pushData) {
        String[] newsRequiredKeys = new String[] {"news_id", "header", "tm_key"};

        for (String key : newsRequiredKeys) {
            if (!pushData.containsKey(key)) {
                return false;
            }
        }

        return true;
    }

    @Nullable
    public List<NewsItem> parseNewsList(JsonObject jData, @Nullable String vtmKey) {
        if (jData == null) {
            return null;
        }

        List<NewsItem> news = new ArrayList<>();

        try {
            // Expects data.news: a missing data or news node throws NullPointerException and a
            // node of the wrong type throws IllegalStateException, and both are caught to give
            // null.
            JsonArray jNewsArray = jData.get("data")
                    .getAsJsonObject().get("news")
                    .getAsJsonArray();

            // Items that fail to parse are left out, so the list may be shorter than the array, or
            // empty.
            for (int i = 0; i < jNewsArray.size(); i++) {
                JsonObject jNews = jNewsArray.get(i).getAsJsonObject();
                NewsItem newsItem = parseNews(jNews, vtmKey);

                if (newsItem != null) {
                    news.add(newsItem);
                }
            }

            return news;
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            AppLogger.getInstance().logCaughtError(e);
        }

        // Null means the reply's structure was unusable, unlike an empty list, which means there
        // were no usable items.
        return null;
    }

    @Nullable
    public NewsItem parseNewsFromMap(Map<String, String> pushData) {
        if (!hasRequiredKeys(pushData)) {
            return null;
        }

        String id = pushData.get("news_id");

        // A present but empty news_id is rejected, since hasRequiredKeys checked presence only.
        if (id == null || id.isEmpty()) {
            return null;
        }

        String header = pushData.get("header");
        String body = pushData.get("body");
        String actionStr = pushData.get("is_action");
        String picture = pushData.get("picture_url");
        String timeStampStr = pushData.get("create_time");
        String versionStr = pushData.get("version");

        // Creation time is mandatory on this path, and an unparseable value also rejects the push.
        if (timeStampStr == null || timeStampStr.isEmpty()) {
            return null;
        }

        Date timeCreate;

        try {
            timeCreate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(timeStampStr);
        } catch (ParseException e) {
            return null;
        }

        String validStr = pushData.get("valid_date");

        Date validDate = null;

        // valid_date is optional, but a value that is present and fails to parse rejects the whole
        // item.
        if (validStr != null && !validStr.isEmpty()) {
            try {
                validDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(validStr);
            } catch (ParseException e) {
                return null;
            }
        }

        // Boxed so that a missing or non-numeric version stays null instead of becoming 0.
        Integer version = null;

        try {
            if (versionStr != null && !versionStr.isEmpty()) {
                version = Integer.parseInt(versionStr);
            }
        } catch (NumberFormatException e) {
            // версия остается null
        }

        // Unlike the JSON path, the group key comes from the payload's tm_key and not from a
        // caller argument.
        String vtmKey = pushData.get("tm_key");
        boolean isAction = parseBoolean(actionStr);

        // body and picture may be null here, because only news_id, header and tm_key are required.
        return new NewsItem(
                Long.valueOf(id),
                header,
                body,
                timeCreate,
                vtmKey,
                isAction,
                picture,
                validDate,
                version
        );
    }

}
