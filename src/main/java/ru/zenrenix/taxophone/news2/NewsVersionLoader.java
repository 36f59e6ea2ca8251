/*
 * Syncs a group's news in two steps: it asks the server for a version summary, then decides which
 * news reply to return. requestNewsUpdate parses the summary into the newsVersion field, and
 * isInitialSync, findStartVersion and getDeletedIds read that field, so they only give meaningful
 * answers after it is set. The branches are tried in a fixed order. An initial sync fetches from
 * version 0. News missing locally are fetched from just below the earliest missing version. Ids
 * gone from the server produce a locally built reply with a deleted array. A changed version
 * fetches from the saved one. Every reply has the code/descr/data shape.
 */
package ru.zenrenix.taxophone.news2;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ApiClient;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsVersion;
import ru.zenrenix.taxophone.utils.NumberUtils;

public class NewsVersionLoader {

    @Nullable
    private String getAccountKey() {
        // An empty saved user id becomes null, and that null is then sent as the sender id.
        String accountKey = AuthManager.getInstance().getSavedUserId();

        if (TextUtils.isEmpty(accountKey)) {
            return null;
        }

        return accountKey;
    }

    private JsonObject createEmptyResponse() {
        // Gives a success reply with an empty news array, so a parser that reads data.news gets an
        // empty list rather than null.
        return JsonParser.parseString("{\"code\": 0,\"descr\": \"OK\",\"data\": {\"version\": -100,\"news\": []}}").getAsJsonObject();
    }

    private JsonArray toJsonArray(List<Integer> ids) {
        // The TypeToken keeps the element type; the ids [3, 7] become the JSON array [3,7].
        JsonElement jsonTree = new Gson().toJsonTree(ids, new TypeToken<List<Integer>>() {
        }.getType());

        return jsonTree.getAsJsonArray();
    }

    private NewsVersion parseNewsVersion(JsonObject jsonObject) {
        // Reads only the data node; a missing node throws, and the exception reaches the caller of
        // requestNews.
        JsonObject jData = jsonObject.get("data").getAsJsonObject();

        // Final, transient and static fields of NewsVersion are excluded, so fields of those kinds
        // are never filled from the JSON.
        Gson gsonData = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        return gsonData.fromJson(jData, new TypeToken<NewsVersion>(){}.getType());
    }

    /**
     * Находит новости, которые больше отсутствуют в предложенных
     * */
    private List<Integer> getDeletedIds() {
        // получаем идишники новостей, которые у нас есть
        String tmKey = VtmGroupProvider.getInstance().getTmKey();
        // Ids are read under the group key from VtmGroupProvider, not under the vtmKey passed to
        // requestNews.
        List<String> currentNewsIds = NewsPreferences.getCurrentNewsIds(tmKey);

        List<String> deletedIds = new ArrayList<>();
        // A set, so a duplicate stored id is reported once; the order of the returned list is not
        // defined.
        Set<Integer> result = new HashSet<>();

        // Without a summary or stored ids there is nothing to compare, so nothing counts as
        // deleted.
        if (newsVersion == null || currentNewsIds == null || currentNewsIds.isEmpty()) {
            return new ArrayList<>();
        }

        // тех, которых нет, в массив 'удалить'
        for (String current : currentNewsIds) {
            if (current == null || current.isEmpty()) {
                continue;
            }

            // Example: with stored ids "3" and "4" and a summary that lists only 4, "3" is added
            // here.
            if (!newsVersion.containsNewsId(current)) {
                deletedIds.add(current);
            }
        }

        if (!deletedIds.isEmpty()) {
            for (String id : deletedIds) {
                if (id != null && !id.isEmpty()) {
                    result.add(NumberUtils.toInt(id));
                }
            }

            if (!result.isEmpty()) {
                return new ArrayList<>(result);
            }

        }

        // формируем запрос по версии
        return new ArrayList<>();
    }

    /**
     * Находит, новый ли это клиент:
     * клиенту нужно отдать весь список новостей
     * */
    private boolean isInitialSync() {
        String tmKey = VtmGroupProvider.getInstance().getTmKey();
        List<String> currentNewsIds = NewsPreferences.getCurrentNewsIds(tmKey);

        // если пришел список новостей и у нас список новостей был не сохранен
        return newsVersion != null
                && newsVersion.getNews() != null
                && !newsVersion.getNews().isEmpty()
                && (currentNewsIds == null
                || currentNewsIds.isEmpty());
    }

    /**
     * Находит вресию начиная с которой нужно запросить новости
     * берет новости, которых нет у клиента, сортирует
     * по возрастанию версии, берет первую и уменьшает версию на 1
     *
     * Если ничего не находит, возвращает 0
     * */
    private int findStartVersion() {
        String tmKey = VtmGroupProvider.getInstance().getTmKey();
        List<String> currentNewsIds = NewsPreferences.getCurrentNewsIds(tmKey);

        if (newsVersion == null || newsVersion.getNews() == null || newsVersion.getNews().isEmpty() || currentNewsIds == null || currentNewsIds.isEmpty()) {
            return 0;
        }

        List<NewsVersion.News> sourceNews = newsVersion.getNews();
        List<NewsVersion.News> targetNews = new ArrayList<>();

        for (NewsVersion.News source : sourceNews) {
            if (source == null) {
                continue;
            }

            // The numeric id is turned into text so it matches the stored comma-split values.
            String id = String.valueOf(source.getId());

            if (!currentNewsIds.contains(id)) {
                targetNews.add(source);
            }
        }

        if (targetNews.isEmpty()) {
            return 0;
        }

        // Example: stored ids are 5 and 7, and the server lists 5 at version 10, 8 at version 12
        // and 9 at version 13; 8 and 9 are missing, 8 sorts first and 11 is returned. A missing
        // item at version 1 gives 0, which the caller treats as having no start version.
        Collections.sort(targetNews, NewsVersion.byVersionAsc());

        NewsVersion.News first = targetNews.get(0);
        return first.getVersion() - 1;
    }

    private JsonObject buildDeletedResponse(List<Integer> deletedIds) {
        if (deletedIds == null || deletedIds.isEmpty()) {
            return createEmptyResponse();
        }

        JsonObject emptyResponse = createEmptyResponse();

        JsonObject data = emptyResponse.getAsJsonObject("data");

        // The template always has data, so deleted is added beside the empty news array.
        if (data != null) {
            data.add("deleted", toJsonArray(deletedIds));
        }

        return emptyResponse;
    }

    /**
     * Запрашиваем новости с сервера и сохраняем по ключу vtmKey версию instanceVersion
     * */
    private JsonObject fetchNewsByVersion(int version, int instanceVersion, @Nullable String vtmKey) throws JsonParseException, IllegalStateException, IOException {
        final String senderId = getAccountKey();
        // instanceVersion is saved only after the reply passes every check, so a failed fetch
        // leaves the stored version for the next attempt.
        Response<JsonObject> response = ApiClient.getInstance().requestNews(senderId, String.valueOf(version));

        // A failed HTTP call, a null body and a non-zero code all surface as a bare IOException.
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject jsonObject = response.body();

        if (jsonObject == null) {
            throw new IOException();
        }

        int errorCode = jsonObject.get("code").getAsInt();

        if (errorCode != 0) {
            throw new IOException();
        }

        NewsPreferences.saveVersion(instanceVersion, vtmKey);

        return jsonObject;
    }

    /**
     * Отправляет запрос версий новостей
     * */
    private JsonObject requestNewsUpdate(String vtmKey) throws JsonParseException, IllegalStateException, IOException {
        final String senderId = getAccountKey();
        Response<JsonObject> response = ApiClient.getInstance().requestNewsVersion(senderId);

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            if (jsonObject == null) {
                throw new IOException();
            }

            if (jsonObject.get("code").getAsInt() == 0) {
                // Set before the branches below, because isInitialSync, findStartVersion and
                // getDeletedIds read this field.
                newsVersion = parseNewsVersion(jsonObject);

                int startVersion;
                int instanceVersion;

                // A saved version at or below -1 counts as none, so the summary's previous version
                // becomes the start; otherwise the saved version does.
                if (NewsPreferences.getVersion(vtmKey) <= -1 && newsVersion != null) {
                    startVersion = newsVersion.getPreviousVersion();
                } else {
                    startVersion = NewsPreferences.getVersion(vtmKey);
                }

                if (newsVersion != null) {
                    // This is the version written to preferences once the news are delivered.
                    instanceVersion = newsVersion.getVersion();
                } else {
                    instanceVersion = NewsPreferences.getVersion(vtmKey);
                }

                if (isInitialSync()) {
                    // В случае первой синхронизации, нужна вырезка всех новостей
                    return fetchNewsByVersion(
                            0,
                            instanceVersion,
                            vtmKey
                    );
                }

                // 0 also covers a missing item at version 1, so that case falls through to the
                // later branches.
                int missingVersion = findStartVersion();

                if (missingVersion > 0) {
                    // Если есть конкретная версия для начала
                    return fetchNewsByVersion(
                            missingVersion,
                            instanceVersion,
                            vtmKey
                    );
                }

                List<Integer> deletedIds = getDeletedIds();

                // This branch returns without saving instanceVersion, so the stored version stays
                // as it was.
                if (!deletedIds.isEmpty()) {
                    // сформировать json положить в нее данные об удаленных новостях

                    return buildDeletedResponse(deletedIds);
                }

                // стандартный вариант
                // если версия в заголовке отличается, от сохраненной - запрос на получение новостей
                if (startVersion != instanceVersion) {
                    // Example: with 4 saved and 6 reported, news are fetched from 4 and 6 is then
                    // saved.
                    return fetchNewsByVersion(
                            startVersion,
                            instanceVersion,
                            vtmKey
                    );
                }

                // обновляем сохраненную версию, все ок
                NewsPreferences.saveVersion(instanceVersion, vtmKey);

                // The versions match and nothing is missing or deleted, so the reply carries no
                // news.
                return createEmptyResponse();
            }
        }

        // Reached when the HTTP call fails or the code is non-zero; a null body throws earlier.
        throw new IOException("news request error");
    }

    /**
     * The last parsed summary, replaced by each version request that returns code 0, and null
     * before the first one.
     */
    @Nullable
    private NewsVersion newsVersion;

    /**
     * Lets callers inspect the summary behind the most recent requestNews result.
     */
    public NewsVersion getNewsVersion() {
        return newsVersion;
    }

    /**
     * Public entry point; JSON and network failures are thrown to the caller rather than logged.
     */
    public JsonObject requestNews(@Nullable String vtmKey) throws JsonParseException, IllegalStateException, IOException {
        return requestNewsUpdate(vtmKey);
    }
}
