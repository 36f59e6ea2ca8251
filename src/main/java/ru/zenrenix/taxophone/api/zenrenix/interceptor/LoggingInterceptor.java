/*
 * Times each request as it passes through the OkHttp chain and writes one debug line for each
 * answer.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptor;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.logging.AppLogger;

/** Logs each HTTP exchange (method, url, status and time) through AppLogger. */
public class LoggingInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        // Only an exchange that yields a response is logged: if proceed throws, the exception
        // reaches the caller and no line is written.
        Response response = chain.proceed(request);
        AppLogger.getInstance().debug(LoggingInterceptor.class, request.method() + " " + request.url() + " -> "
                + response.code() + " in " + (System.currentTimeMillis() - start) + " ms");
        return response;
    }
}
