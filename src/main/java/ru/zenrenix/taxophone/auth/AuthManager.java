/*
 * Singleton front for the app's phone sign-in. It checks sent codes, sends login and registration
 * requests through AuthService, restores a saved login at start, and passes many reads and resets
 * on to AuthTokenStorage, AuthPreferences and AuthSessionStore. Network steps are RxJava Singles
 * built with fromCallable, so a request runs only when the Single is subscribed. The ResendTimer
 * exceptions raised by AuthService end that Single with an error. In-memory state is the
 * authorized flag and stateSubject: a successful login or registration completes the subject and
 * sets the flag. Many session-store calls are skipped, or give a fixed answer, while
 * ActiveSession.getCurrent() is null.
 */
package ru.zenrenix.taxophone.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.account.session.ActiveSession;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.preferences.AppPreferences;
import ru.zenrenix.taxophone.domain.account.session.state.AuthState;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.auth.api.PhoneFormatter;
import ru.zenrenix.taxophone.auth.api.ResendTimer;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthSessionStore;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthTokenStorage;

public class AuthManager {

    /**
     * volatile is what makes the double-checked locking in getInstance work: without it, another
     * thread could see a reference to an object whose construction has not finished.
     */
    private static volatile AuthManager instance;

    /**
     * Preference key that holds the server's "privacy_version" value the user last accepted. It is
     * written by acceptPrivacyVersion and compared in isPrivacyVersionChanged.
     */
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_version_accepted";

    private final @NonNull CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Completed by completeState and by AuthService after a successful request, and replaced by
     * resetStateSubject. Anyone who subscribed to an older instance does not see events on the new
     * one, so subscribers must fetch it again through getStateSubject after a reset.
     */
    private @NonNull io.reactivex.subjects.BehaviorSubject stateSubject = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * Held only in memory and never persisted, so it is false in a new process until authenticate,
     * signIn, signUp or setAuthorized sets it.
     */
    private boolean authorized;
    /**
     * Only ever set to true here; it is cleared only when the process restarts.
     */
    private boolean smsRequested;

    private final @NonNull AuthService authService = new AuthService();
    private final @NonNull ResendTimer resendTimer = new ResendTimer();
    private final @NonNull PhoneFormatter phoneFormatter = new PhoneFormatter();
    /**
     * Fetched when the singleton is first built, so FirebaseAuth must be usable by the first
     * getInstance call.
     */
    private final @NonNull FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private final @NonNull AuthSessionStore authSessionStore = new AuthSessionStore();

    private AuthManager() {
    }

    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }

        return instance;
    }

    // region Actions

    public String getSessionPhone() {
        return authSessionStore.getPhone();
    }

    public void setAuthUri(Uri uri) {
        // With no active session the store call is skipped; setAuthUri and the other guarded
        // actions below then do nothing.
        if (ActiveSession.getCurrent() == null) {
            return;
        }

        authSessionStore.setUri(uri);
    }

    public void updateSession() {
        if (ActiveSession.getCurrent() == null) {
            return;
        }

        authSessionStore.update();
    }

    public void saveStoredCode() {
        // Copies the code state from AuthPreferences into AuthTokenStorage. Right after this call
        // isCodeChanged returns false, until the preference value changes again.
        AuthTokenStorage.saveCodeState(getStoredCodeState());
    }

    public String getResendTimeText() {
        return resendTimer.getRemainingTimeText();
    }

    public String getSessionToken() {
        return authSessionStore.getToken();
    }

    public String getSessionUser() {
        return authSessionStore.getUser();
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void clearSavedSession() {
        AuthTokenStorage.clearSession();
    }

    public void resetUserSession() {
        if (ActiveSession.getCurrent() == null) {
            return;
        }

        authSessionStore.resetUser();
    }

    public void resetSession2() {
        if (ActiveSession.getCurrent() == null) {
            return;
        }

        authSessionStore.resetExtra();
    }

    public void resetStateSubject() {
        // Replaces the subject without completing the old one. Observers of the old instance stay
        // subscribed to a subject that no longer receives events.
        stateSubject = io.reactivex.subjects.BehaviorSubject.create();
    }

    public void resetAuthCache() {
        authSessionStore.resetCache();
    }

    public void saveAuthKey(String key) {
        // A null or empty key is dropped, so the key stored earlier stays in place.
        if (key == null || key.isEmpty()) {
            return;
        }

        AuthTokenStorage.saveKey(key);
    }

    public void startSession() {
        if (ActiveSession.getCurrent() == null) {
            return;
        }

        authSessionStore.start();
    }

    public void resetSession() {
        if (ActiveSession.getCurrent() == null) {
            return;
        }

        authSessionStore.reset();
    }

    public void clearSavedPin() {
        AuthTokenStorage.clearPin();
    }

    public void clearAuthToken() {
        AuthTokenStorage.clearToken();
    }

    public void endSession() {
        if (ActiveSession.getCurrent() == null) {
            return;
        }

        authSessionStore.end();
    }

    public void saveUserId(String userId) {
        if (ActiveSession.getCurrent() == null || userId == null || userId.isEmpty()) {
            return;
        }

        authSessionStore.saveUserId(userId);
    }

    public void clearDisposables() {
        disposables.clear();
    }

    public void clearSavedPhone() {
        AuthTokenStorage.clearPhone();
    }

    public void clearSession() {
        authSessionStore.clear();
    }

    public void resetSessionState() {
        authSessionStore.resetState();
    }

    public boolean isProfileComplete() {
        return AuthPreferences.isProfileComplete();
    }

    public boolean isSmsRequested() {
        return smsRequested;
    }

    public void markSmsRequested() {
        smsRequested = true;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void completeStateSubject() {
        // Makes sure there is a subject before it is completed. Once completed, a BehaviorSubject
        // emits nothing further.
        if (stateSubject == null) {
            stateSubject = io.reactivex.subjects.BehaviorSubject.create();
        }

        stateSubject.onComplete();
    }

    public boolean hasVerifiedPhone() {
        return AuthPreferences.hasVerifiedPhone();
    }

    public boolean hasSessionKey() {
        // With no active session this answers true rather than asking the store.
        if (ActiveSession.getCurrent() == null) {
            return true;
        }

        return authSessionStore.hasKey();
    }

    public boolean isProfileFilled() {
        return AuthPreferences.isProfileFilled();
    }

    public boolean isNewUser() {
        // True only while no token is stored; once a token is saved, both checks return false
        // whatever AuthPreferences says.
        return !hasAuthToken() && AuthPreferences.isNewUser();
    }

    public boolean isRegistrationNeeded() {
        return !hasAuthToken() && AuthPreferences.isRegistrationRequired();
    }

    public @NonNull Single<Boolean> authenticate() {
        AppLogger.getInstance().debugWithTag(AuthManager.class, "LOADING", "I started");

        // Read when authenticate is called, not when the Single is subscribed, so a login saved in
        // between is not used by this run.
        String authToken = this.getAuthToken();

        AuthManager self = this;

        // Trace: if checkSession returns true, restoreSessionIfNeeded emits false, the push sync
        // is skipped, and completeState(true) sets authorized. If it returns false, signIn runs
        // again with the saved login and pin, and a true result triggers a PushProvider sync
        // before completeState.
        return Single.fromCallable(() -> isPhoneVerified(authToken))
                .flatMap(isVerified -> self.restoreSessionIfNeeded(isVerified))
                .flatMap(isRestored -> self.syncIfNeeded(isRestored))
                .map(isSynced -> self.completeState(isSynced));
    }

    public @NonNull Single<Boolean> signIn(String phoneNumber, String code, String name, String surname, boolean hasSurname) {
        // This sends the registration request (signUpRemote). Codes 117, 121 and 109 become
        // errors. Any other code yields true only for 0, so code 100 (no usable reply) gives
        // false.
        return Single.fromCallable(() -> signUpRemote(phoneNumber, code, name, surname, hasSurname))
                .map(this::checkResponseCode)
                .doOnSuccess(isOk -> {
                    NewsRepository.getInstance().applyCurrentGroup();
                    // A false result clears the authorized flag as well, because the flag is set
                    // to the result.
                    this.authorized = isOk;
                });
    }

    public @NonNull Single<Boolean> signUp(String phoneNumber, String code, String name, String surname, boolean hasSurname) {
        // This sends the login request (signInRemote). onSignInResponse turns any nonzero code
        // into an IOException carrying a localized message.
        return Single.fromCallable(() -> (signInRemote(phoneNumber, code, name, surname, hasSurname)))
                .map(this::onSignInResponse)
                .doOnSuccess(aBoolean -> NewsRepository.getInstance().applyCurrentGroup());
    }

    public @NonNull Single<Boolean> checkAndVerifyCode(String code, String phoneNumber) {
        // observeRunning reads the timer when checkAndVerifyCode is called. While fewer than 60
        // seconds have passed since the last send, the Single fails with PendingRequestException
        // instead of calling the server.
        return resendTimer.observeRunning()
                .flatMap(pending -> {
                    if (pending) {
                        throw new ResendTimer.PendingRequestException();
                    }

                    return Single.fromCallable(() -> checkCodeRemote(phoneNumber, code));
                })
                .map(this::handleCodeCheckResult);
    }

    public @Nullable AuthState getAuthState() {
        return ActiveSession.getCurrent() != null ? authSessionStore.getAuthState() : null;
    }

    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    public Long getElapsedSeconds() {
        return resendTimer.getElapsedSeconds();
    }

    public boolean isAuthComplete() {
        return hasAuthToken() && AuthPreferences.isAuthComplete();
    }

    public boolean isSessionActive() {
        // Only status 1 from the store counts as an active session; with no current session the
        // answer is false.
        return ActiveSession.getCurrent() != null && authSessionStore.getStatus() == 1;
    }

    public boolean isLoggedIn() {
        return ActiveSession.getCurrent() != null ? authSessionStore.isLoggedIn() : false;
    }

    public boolean hasAuthSession() {
        return authSessionStore.hasSession();
    }

    public boolean isValidPhone(String phoneNumber) {
        return AuthPreferences.isValidPhone(phoneNumber);
    }

    public boolean isValidCode(String code) {
        return AuthPreferences.isValidCode(code);
    }

    public boolean isAuthIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        // The intent's URI is only checked for presence. It is not compared with the link held in
        // the store.
        final Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        if (authSessionStore.getAuthLink() == null) {
            return false;
        }

        return true;
    }

    public boolean hasAuthLink() {
        return authSessionStore.getAuthLink() != null;
    }

    public boolean hasAuthLink(Intent intent) {
        return isAuthIntent(intent);
    }

    /**
     * The auth link the app was opened with, as text, or null when there is none.
     */
    public @Nullable String getPendingAuthData() {
        Uri link = authSessionStore.getAuthLink();
        return link != null ? link.toString() : null;
    }

    public void clearPendingAuth() {
        authSessionStore.resetExtra();
    }

    /**
     * The server's setting "auth_required": the app may not be used without signing in.
     */
    public boolean isAuthRequired() {
        return AppPreferences.getInstance().getBoolean("auth_required");
    }

    /**
     * A code was asked for and the sign-in was not finished, so the user has to sign in again.
     */
    public boolean needsReauth() {
        return hasPendingRequest();
    }

    /**
     * The news shown after a sign-in are shown once: the sign-in session ends here.
     */
    public void markNewsShown() {
        endSession();
    }

    /**
     * Forgets the phone and token of the sign-in session and its state; the auth link stays.
     */
    public void clearAuthSession() {
        authSessionStore.resetCache();
        authSessionStore.resetState();
    }

    /**
     * True when the server gives a privacy policy version ("privacy_version") other than the one
     * the user accepted last.
     */
    public boolean isPrivacyVersionChanged() {
        String version = AppPreferences.getInstance().getString("privacy_version");
        // Example: the server gives "3" and the accepted value is "2", so the result is true. An
        // empty server version always gives false. If nothing was accepted yet, any non-empty
        // server version gives true.
        return !TextUtils.isEmpty(version) && !version.equals(AppPreferences.getInstance().getString(KEY_PRIVACY_ACCEPTED));
    }

    public void acceptPrivacyVersion() {
        // Stores the current server version, so isPrivacyVersionChanged stays false until the
        // server sends a different one.
        AppPreferences.getInstance().putString(KEY_PRIVACY_ACCEPTED, AppPreferences.getInstance().getString("privacy_version"));
    }

    /**
     * The referral code the server took for this client (the code of the client who invited them)
     * and whether it still waits to be reported with the first finished order.
     */
    public @NonNull ru.zenrenix.taxophone.managers.analytics.events.referral.AuthState getReferralState() {
        String code = AppConfig.getInstance().getReferralCode();
        // Active only when all three hold: a non-empty code, not yet reported, and server status
        // "REF_OKAY".
        boolean active = !TextUtils.isEmpty(code) && !AuthTokenStorage.isReferralReported()
                && "REF_OKAY".equals(AppConfig.getInstance().getReferralStatus());
        return new ru.zenrenix.taxophone.managers.analytics.events.referral.AuthState(code, active);
    }

    public void clearReferralState() {
        // Only marks the referral as reported; the code in AppConfig remains. getReferralCode and
        // getReferralState treat it as gone after this.
        AuthTokenStorage.setReferralReported();
    }

    /**
     * The referral code of this client until it has been reported, else null.
     */
    public @Nullable String getReferralCode() {
        return AuthTokenStorage.isReferralReported() ? null : AppConfig.getInstance().getReferralCode();
    }

    public void clearReferralCode() {
        AuthTokenStorage.setReferralReported();
    }

    /**
     * The name of the person signed in (their own client), "" before the account is loaded.
     */
    public @NonNull String getUserName() {
        // Returns the name of the first individual client, in the order getClients gives them.
        for (BonusInfo client : AccountHolder.getInstance().getClients()) {
            if (client.isIndividual() && client.getName() != null) {
                return client.getName();
            }
        }
        return "";
    }

    /**
     * The phone signed in, "" without one.
     */
    public @NonNull String getUserPhone() {
        String phone = getSavedPhone();
        return phone != null ? phone : "";
    }

    /**
     * The phone signed in, the one orders are made from.
     */
    public String getPhone() {
        return getSavedPhone();
    }

    /**
     * The server's setting "hide_email": the e-mail of the account is not shown.
     */
    public boolean isEmailHidden() {
        return AppPreferences.getInstance().getBoolean("hide_email");
    }

    public boolean isPhoneNumberValid(String phoneNumber) {
        return isValidPhone(phoneNumber);
    }

    // Number of digits (and mask placeholders) the saved mask has beyond the digits already typed.
    public int countMatchingDigits(String phone) {
        String savedPhone = getSavedPhoneNumber();
        String pattern = PhoneFormatter.hashSeparator.toString();

        if (TextUtils.isEmpty(savedPhone) || TextUtils.isEmpty(pattern)) {
            return 0;
        }

        // The mask keeps its digits and '#' placeholders. Example: mask "+7(###)###-##-##" counts
        // 11. Input "+7 (912" has 4 digits, so 7 are left.
        int savedDigitCount = savedPhone.replaceAll("[^0-9" + pattern + "]", "").length();
        int inputDigitCount = phone.replaceAll("[^0-9]", "").length();

        if (savedDigitCount > inputDigitCount) {
            return savedDigitCount - inputDigitCount;
        }

        return 0;
    }

    public boolean isCodeChanged() {
        // Compares the code state in AuthTokenStorage with the one in AuthPreferences;
        // saveStoredCode makes them equal.
        return AuthTokenStorage.getCodeState() != getStoredCodeState();
    }

    public boolean isResendAvailable() {
        return resendTimer.isRunning();
    }

    public boolean hasAuthToken() {
        // Based on AuthTokenStorage.getToken, the value returned by getSavedUserId, not on the
        // login returned by getAuthToken.
        return !TextUtils.isEmpty(getSavedUserId());
    }

    public boolean hasPendingRequest() {
        return authSessionStore.hasPendingRequest();
    }

    public String getFormattedPhone() {
        return phoneFormatter.getMaskPrefix(getSavedPhoneNumber());
    }

    public String getSessionId() {
        return authSessionStore.getSessionId();
    }

    public String getSavedPhone() {
        return AuthTokenStorage.getPhone();
    }

    public String getSavedUserId() {
        return AuthTokenStorage.getToken();
    }

    public @NonNull io.reactivex.subjects.BehaviorSubject getStateSubject() {
        return stateSubject;
    }

    public String getAuthToken() {
        return AuthTokenStorage.getLogin();
    }

    public boolean isSessionValid() {
        return authSessionStore.isValid();
    }

    public boolean isPhoneRegistered() {
        return AuthPreferences.isPhoneRegistered();
    }

    public String getLastDigits(String phone) {
        // The phone is first reduced to digits and '+', then cut to as many trailing characters as
        // the saved mask has '#' placeholders.
        return phoneFormatter.trimToMaskLength(formatPhone(phone));
    }

    public String getSavedPhoneNumber() {
        return AuthPreferences.getPhoneMask();
    }

    public String getSavedPin() {
        return AuthTokenStorage.getPin();
    }

    public String formatPhone(String phone) {
        return phoneFormatter.normalize(phone);
    }

    public boolean isFirstLaunch() {
        return !AuthPreferences.isLaunchedBefore();
    }

    // endregion

    // region Internal

    private Single<Boolean> syncIfNeeded(boolean isRestored) {
        // isRestored comes from the result of signIn. The push sync is requested only after a
        // successful sign-in; otherwise true is passed on unchanged.
        if (isRestored) {
            return PushProvider
                    .getInstance()
                    .sync(true);
        } else {
            return Single.just(true);
        }
    }

    private Boolean checkResponseCode(Integer response) throws Exception {
        // Codes 117, 121 and 109 throw here, which ends the Single with an error.
        authService.throwForErrorCode(response);

        return response == 0;
    }

    private Boolean handleCodeCheckResult(Integer codeState) throws Exception {
        // Code 0 records the send time, which starts the 60-second window that ResendTimer checks.
        if (codeState.equals(0)) {
            resendTimer.saveSentTime();
        }

        authService.throwForErrorCode(codeState);

        return codeState.equals(0);
    }

    private Single<Boolean> restoreSessionIfNeeded(boolean isRestored) {
        // Here isRestored carries the checkSession result. If that check passed, false is emitted
        // so syncIfNeeded skips the push sync; otherwise the saved login is used to sign in again.
        if (isRestored) {
            return Single.just(false);
        } else {
            return restoreSession();
        }
    }

    public @NonNull Single<Boolean> restoreSession() {
        String authToken = getAuthToken();
        String savedPin = getSavedPin();

        // The stored login is used as the phone and the stored pin as the code, with no name or
        // surname.
        return signIn(authToken, savedPin, null, null, true);
    }

    private int getStoredCodeState() {
        return AuthPreferences.getCodeState();
    }

    private Integer signInRemote(String phoneNumber, String code, String name, String surname, boolean hasSurname) throws Exception {
        return authService.signInRequest(formatPhone(phoneNumber), code, name, surname, hasSurname);
    }

    private Integer signUpRemote(String phoneNumber, String code, String name, String surname, boolean hasSurname) throws Exception {
        return authService.signUpRequest(formatPhone(phoneNumber), code, name, surname, hasSurname);
    }

    private boolean completeState(boolean isSynced) {
        // On false the subject and the flag stay as they are.
        if (!isSynced) {
            return false;
        }

        stateSubject.onComplete();
        authorized = true;

        return true;
    }

    private Boolean onSignInResponse(Integer code) throws Exception {
        // Turns nonzero codes into an IOException with the text from getErrorMessage. Codes 117,
        // 121 and 109 never reach this point, because AuthService has already thrown for them.
        if (code != 0) {
            String text = getErrorMessage(code);
            throw new IOException(text);
        }

        authorized = true;

        return true;
    }

    private Boolean isPhoneVerified(String formattedPhone) throws Exception {
        // The value passed in is the stored login from getAuthToken. It is normalized and sent to
        // checkSession as the session id.
        return authService.checkSession(formatPhone(formattedPhone));
    }

    private @NonNull String getErrorMessage(int errorCode) {
        String errorMessage = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error);
        final Context context = TaxophoneApplication.instance();

        // Codes 100 to 103 have their own text and every other code gets the generic message.
        // AuthService returns 100 when a login or registration reply could not be used.
        switch(errorCode) {
            case 100:
                errorMessage = context.getString(R.string.dialog_network_error_msg);
                break;
            case 101:
                errorMessage = context.getString(R.string.activity_end_auth_error_101);
                break;
            case 102:
                errorMessage = context.getString(R.string.activity_end_auth_error_102);
                break;
            case 103:
                errorMessage = context.getString(R.string.activity_end_auth_error_103);
                break;
        }

        return errorMessage;
    }

    private Integer checkCodeRemote(String phoneNumber, String code) throws Exception {
        return authService.verifyCodeRequest(formatPhone(phoneNumber), code);
    }

    // endregion

}
