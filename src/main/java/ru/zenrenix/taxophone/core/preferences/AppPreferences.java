package ru.zenrenix.taxophone.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.tariffs.models.Tariff;

/**
 * The app's preferences, kept in SharedPreferences so that they survive a restart: the settings of
 * the current group as the server's config gives them (read by key, e.g. "use_stops",
 * "entrance_field", "map_type"), the group's tariff, and the values the app stores itself (the
 * selected city and group, flags). Every value is kept as text; a missing key reads as false, 0
 * or null.
 */
public class AppPreferences {
    private static final String PREFERENCES = "app_preferences";
    /** The names of the server's settings now stored, so that settings the server drops are removed. */
    private static final String SERVER_KEYS = "server_setting_keys";
    private static final String TARIFF = "tariff";

    private static AppPreferences instance;

    private final BehaviorSubject<Tariff> tariffSubject = BehaviorSubject.create();
    private final Gson gson = new Gson();

    private AppPreferences() {
        Tariff tariff = getTariff();
        if (tariff != null) {
            tariffSubject.onNext(tariff);
        }
    }

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public int getInt(String key) {
        String value = getString(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public String getString(String key) {
        return preferences().getString(key, null);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * Replaces the server's settings with these (name to value); a setting the server no longer
     * gives is removed.
     */
    public synchronized void setSettings(JsonObject settings) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : preferences().getStringSet(SERVER_KEYS, new HashSet<>())) {
            editor.remove(key);
        }
        Set<String> keys = new HashSet<>();
        if (settings != null) {
            for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
                JsonElement value = entry.getValue();
                if (value != null && !value.isJsonNull()) {
                    editor.putString(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    keys.add(entry.getKey());
                }
            }
        }
        editor.putStringSet(SERVER_KEYS, keys);
        editor.apply();
    }

    /** The tariff of the current group, or null while the server has given none. */
    public Tariff getTariff() {
        String json = getString(TARIFF);
        return json == null ? null : gson.fromJson(json, Tariff.class);
    }

    public void setTariff(Tariff tariff) {
        if (tariff == null) {
            remove(TARIFF);
        } else {
            putString(TARIFF, gson.toJson(tariff));
            tariffSubject.onNext(tariff);
        }
    }

    /** The current tariff now (if any) and every tariff set later. */
    public Observable<Tariff> observeTariff() {
        return tariffSubject.filter(new Predicate<Tariff>() {
            @Override
            public boolean test(Tariff tariff) {
                return getString(TARIFF) != null;
            }
        });
    }
}
