/*
 * Gates Android debug logging and error printing behind the LoggingSettings flag, which every
 * logging call reads afresh, so switching it through setEnabled or setLoggingEnabled takes effect
 * on the next call. One lazily created instance serves the app, and the log, logError, error and
 * logDebug methods only delegate to logCaughtError or debug. The request and response helpers turn
 * an OkHttp request or a Retrofit JSON response into one log line each. The RxJava global error
 * handler is different: it is chosen only when setRxErrorHandler or init runs, from the flag's
 * value at that moment.
 */
package ru.zenrenix.taxophone.logging;

import android.util.Log;

import com.google.gson.JsonObject;

import okhttp3.Request;

import okio.Buffer;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.provider.logging_provider.internal.LoggingSettings;

public class AppLogger {
    private static AppLogger instance;

    public static AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    /**
     * Gives "null" for a missing list instead of throwing, e.g. a three-element list gives "3".
     */
    public String formatListSize(List<?> list) {
        return list == null ? "null" : String.valueOf(list.size());
    }

    public boolean isEnabled() {
        return LoggingSettings.isLoggingEnabled();
    }

    public void debug(Class<?> clazz, String message) {
        if (isEnabled()) {
            Log.d(clazz.getSimpleName(), message);
        }
    }

    /**
     * The tag is upper-cased and the class name moves into the message, so several classes can
     * share one tag, e.g. tag "loading" from NewsRepository logs under LOADING as "NewsRepository:
     * ...".
     */
    public void debugWithTag(Class<?> clazz, String tag, String message) {
        if (isEnabled()) {
            Log.d(tag.toUpperCase(), clazz.getSimpleName() + ": " + message);
        }
    }

    public void logCaughtError(Throwable throwable) {
        if (!isEnabled()) {
            return;
        }
        // Wrapping the throwable makes the printed trace show this call site, with the original
        // error as its cause.
        new Exception("Отловленная ошибка", throwable).printStackTrace();
    }

    public void logRequest(Request request, String tag) {
        if (isEnabled()) {
            if (request != null) {
                String text = request.toString();
                if (request.body() != null) {
                    // On IOException the body is left out, and the line is still logged with the
                    // request and its headers.
                    try {
                        // Copy the request body into a buffer to log it as text
                        Buffer buffer = new Buffer();
                        request.body().writeTo(buffer);
                        text = text + " | " + buffer.readUtf8();
                    } catch (IOException ignored) {
                    }
                }
                String message = text + " | Headers: " + request.headers().toString();
                Log.d(tag.toUpperCase(), message);
            }
        }
    }

    public void logResponse(Response<JsonObject> response, String tag) {
        if (isEnabled()) {
            if (response != null) {
                String text = response.toString();
                if (response.body() != null) {
                    text = text + " | " + response.body();
                }
                Log.d(tag.toUpperCase(), text);
            }
        }
    }

    /**
     * When logging is on, undelivered Rx errors are printed, and otherwise they go to Analytics;
     * the choice stays fixed until this runs again.
     */
    public void setRxErrorHandler() {
        if (isEnabled()) {
            io.reactivex.plugins.RxJavaPlugins.setErrorHandler(this::logCaughtError);
            return;
        }
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(Analytics.getInstance()::reportError);
    }

    public void setLoggingEnabled(boolean enabled) {
        LoggingSettings.setLoggingEnabled(enabled);
    }

    public void setEnabled(boolean enabled) {
        setLoggingEnabled(enabled);
    }

    /**
     * Chooses the RxJava error handler at start.
     */
    public void init() {
        setRxErrorHandler();
    }

    public void log(Throwable throwable) {
        logCaughtError(throwable);
    }

    public void logError(Throwable throwable) {
        logCaughtError(throwable);
    }

    public void error(Throwable throwable) {
        logCaughtError(throwable);
    }

    public void log(Class<?> clazz, String message) {
        debug(clazz, message);
    }

    public void logDebug(Class<?> clazz, String message) {
        debug(clazz, message);
    }
}
