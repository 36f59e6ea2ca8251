/*
 * Sends the sign-in HTTP calls through ZenreNixApi and reduces each JSON reply to the integer in
 * its "code" field. Requests return a Response directly, so AuthManager runs them inside
 * Single.fromCallable. Codes 117, 121 and 109 are raised as ResendTimer exceptions. On a
 * successful login or registration, the token, phone and code are stored and AuthManager's state
 * subject is completed.
 */
package ru.zenrenix.taxophone.auth.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.ResendTimer.BlockedException;
import ru.zenrenix.taxophone.auth.api.ResendTimer.ExpiredException;
import ru.zenrenix.taxophone.auth.api.ResendTimer.InvalidSessionException;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthTokenStorage;

public class AuthService {

    public @NonNull Integer verifyCodeRequest(String phone, String code) {
        ZenreNixApi api = ZenreNixApi.getInstance();
        // The API takes the code first and the phone second. The result is -1 when no usable reply
        // came back.
        Response response = api.verifyCode(code, phone);

        return parseResponseCode(response);
    }

    public @NonNull Integer signInRequest(String phone, String code, String name, String surname, boolean hasSurname) {
        String apiKey = AppConfig.getInstance().getApiKey();
        ZenreNixApi api = ZenreNixApi.getInstance();
        Response response = api.login(apiKey, phone, name, surname, hasSurname);

        return handleAuthResponse(response, phone, code, false);
    }

    public @NonNull Integer signUpRequest(String phone, String code, String name, String surname, boolean hasSurname) {
        String apiKey = AppConfig.getInstance().getApiKey();
        // Sent as the text "true" or "false", true when AuthPreferences records an earlier launch
        // or AuthHelper.isWorkDone(code) holds.
        String isFirstLaunch = String.valueOf(AuthPreferences.isLaunchedBefore() || AuthHelper.isWorkDone(code));
        ZenreNixApi api = ZenreNixApi.getInstance();
        Response response = api.register(apiKey, phone, code, isFirstLaunch, name, surname, hasSurname);

        return handleAuthResponse(response, phone, code, true);
    }

    public Boolean checkSession(String sessionId) {
        String authToken = AuthManager.getInstance().getSavedUserId();
        String apiKey = AppConfig.getInstance().getApiKey();
        ZenreNixApi api = ZenreNixApi.getInstance();
        // Sends the stored token, the API key and the given id. Only code 0 counts as a valid
        // session.
        Response response = api.checkSession(authToken, apiKey, sessionId);

        Integer codeState = parseResponseCode(response);

        return codeState.equals(0);
    }

    private Integer handleAuthResponse(Response<JsonObject> response, String phone, String code, boolean hasSurname) {
        // Returned when the call fails, the body is null or the JSON cannot be read. AuthManager
        // shows the network error text for 100.
        int codeState = 100;

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();

            if (jsonObject == null) {
                return codeState;
            }

            try {
                int responseCode = jsonObject.get("code").getAsInt();
                // Blocking codes throw here, before anything is stored.
                throwForErrorCode(responseCode);

                if (responseCode == 0) {
                    // The token is read from data.auth_token in the reply. The phone and code are
                    // stored next to it so the session can be restored later.
                    AuthTokenStorage.saveToken(jsonObject.get("data").getAsJsonObject().get("auth_token").getAsString());
                    AuthTokenStorage.savePhone(phone);
                    AuthTokenStorage.saveCode(code);

                    AuthManager.getInstance().completeStateSubject();
                } else {
                    // hasSurname is true only for registration. There, a nonzero code writes an
                    // empty token, after which AuthManager.hasAuthToken reports false.
                    if (hasSurname) {
                        AuthTokenStorage.saveToken("");
                    }
                }

                return responseCode;
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }

        return codeState;
    }

    // Server codes that must interrupt the flow are turned into exceptions.
    public void throwForErrorCode(int code) throws ExpiredException, InvalidSessionException, BlockedException {
        if (code == 117) {
            throw new ExpiredException();
        } else if (code == 121) {
            throw new InvalidSessionException();
        } else if (code == 109) {
            throw new BlockedException();
        }
    }

    private @NonNull Integer parseResponseCode(Response<JsonObject> response) {
        // Returned when the call fails, the body is null or the JSON cannot be read.
        int codeState = -1;

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                return codeState;
            }

            try {
                codeState = jsonObject.get("code").getAsInt();

                throwForErrorCode(codeState);
            } catch (JsonParseException | IllegalStateException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }

        return codeState;
    }

}
