package ru.zenrenix.taxophone.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.text.MatchResult;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.ResendTimer;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.domain.account.models.ClientInfo;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.fragments.dialogs.DialogView;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The sign-in flow. The phone number is typed; the service sends a code by SMS (verify_code),
 * which is typed or taken from the SMS with the user's consent; the code registers the phone
 * (register) and the session starts. A client without a name then fills the profile (name,
 * e-mail, photo) before the main screen opens; a given e-mail is confirmed first, by the link the
 * service mails to it. Another code can be asked only 60 seconds after
 * the last one; the view counts the time down.
 * <p>
 * The providers are set by UserAuthInjector after construction.
 */
public class AuthPresenterImpl implements AuthPresenter {

    private static final int REQUEST_GALLERY = 845;
    private static final int REQUEST_CAMERA = 846;
    private static final int REQUEST_SMS_CONSENT = 848;

    public Analytics analyticsProvider;
    public AuthManager authProvider;
    public AccountHolder clientInfoProvider;
    public LocaleManager localeProvider;
    public AppLogger loggingProvider;
    public PushProvider pushProvider;
    public TaxiCompanyProvider taxiCompanyProvider;
    public VtmGroupProvider vtmGroupProvider;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private AuthViewContract view;
    private TopBarView topBar;
    private Disposable timerDisposable;
    private SmsRetrieverReceiver smsReceiver;

    private String phone = "";
    private String code = "";
    private String name = "";
    private String email = "";
    private boolean pending;
    private boolean startFromMain;

    public AuthPresenterImpl(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // region Lifecycle

    @Override
    public void attachView(AuthViewContract view) {
        this.view = view;
    }

    public void setView(AuthViewContract view) {
        attachView(view);
    }

    /**
     * Starts at the phone number, with the mask's beginning typed for the user.
     */
    public void init() {
        phone = authProvider.getFormattedPhone();
        showPhoneStep();
    }

    public void destroy() {
        finishFlow();
        disposables.dispose();
    }

    @Override
    public void attachTopBar(TopBarView topBarView, ActivityCallback activityCallback) {
        this.topBar = topBarView;
        topBarView.setActionButton(ContextCompat.getDrawable(context, R.drawable.ic_phone), this::showHelp);
        view.setupTopBar(topBarView, 0, activityCallback, this::onNext);
        view.setTopBarTitle(context.getString(R.string.auth_title));
    }

    @Override
    public void onViewResumed() {
        if (view.getDisplayState() == AuthView.DisplayState.CHECK_CODE) {
            registerSmsReceiver();
        }
    }

    @Override
    public void onViewPaused() {
        stopTimer();
    }

    /**
     * Back on the code step: the countdown goes on.
     */
    @Override
    public void restoreFlow() {
        if (view.getDisplayState() == AuthView.DisplayState.CHECK_CODE) {
            startTimer();
        }
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        if (topBar != null) {
            topBar.setBackButtonVisibility(enabled, false);
            topBar.fillContainer();
        }
    }

    @Override
    public void setStartMode(boolean startMode) {
        this.startFromMain = startMode;
    }

    @Override
    public Analytics getAnalytics() {
        return analyticsProvider;
    }

    /**
     * The help (the top bar's action): the operator's phone, which the dialog copies.
     */
    private void showHelp() {
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        DialogView dialog = new DialogView();
        dialog.setListener(new AuthDialogListener(dialog, this));
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "auth_help", (Activity) context);
    }

    // endregion

    // region Steps

    /**
     * The action of the screen ("next", another code) for the step shown.
     */
    private void onNext() {
        if (pending) {
            return;
        }
        if (view.getDisplayState() == AuthView.DisplayState.CHECK_MAIL) {
            confirmCurrentStep();
        } else if (view.getDisplayState() == AuthView.DisplayState.CHECK_CODE
                && !authProvider.isResendAvailable()) {
            requestCode();
        } else {
            submitInput();
        }
    }

    @Override
    public boolean isInputComplete() {
        switch (view.getDisplayState()) {
            case INPUT_PHONE:
                return authProvider.isValidPhone(phone);
            case CHECK_CODE:
                return authProvider.isValidCode(code);
            case INPUT_INFO:
                return !TextUtils.isEmpty(name.trim())
                        && (TextUtils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches());
            default:
                return false;
        }
    }

    @Override
    public void submitInput() {
        if (pending || !isInputComplete()) {
            return;
        }
        switch (view.getDisplayState()) {
            case INPUT_PHONE:
                requestCode();
                break;
            case CHECK_CODE:
                verifyCode();
                break;
            case INPUT_INFO:
                saveProfile();
                break;
            default:
                break;
        }
    }

    /**
     * A whole code is checked; a confirmed e-mail ends the flow. An unconfirmed one is asked for
     * by its button only, so back from it goes to the profile.
     */
    @Override
    public boolean canConfirmStep() {
        AuthView.DisplayState state = view.getDisplayState();
        return !pending && (state == AuthView.DisplayState.MAIL_CONFIRMED
                || state == AuthView.DisplayState.CHECK_CODE && authProvider.isValidCode(code));
    }

    @Override
    public void confirmCurrentStep() {
        if (view.getDisplayState() == AuthView.DisplayState.CHECK_CODE) {
            verifyCode();
        } else if (view.getDisplayState() == AuthView.DisplayState.CHECK_MAIL) {
            checkMail();
        } else if (view.getDisplayState() == AuthView.DisplayState.MAIL_CONFIRMED) {
            completeFlow();
        }
    }

    /**
     * From the code back to the phone number; from the e-mail back to the profile.
     */
    @Override
    public void navigateBack() {
        AuthView.DisplayState state = view.getDisplayState();
        if (state == AuthView.DisplayState.CHECK_CODE) {
            stopTimer();
            code = "";
            showPhoneStep();
        } else if (state == AuthView.DisplayState.CHECK_MAIL || state == AuthView.DisplayState.MAIL_CONFIRMED) {
            showProfileStep();
        }
    }

    @Override
    public boolean hasPendingAction() {
        return pending;
    }

    @Override
    public void resetInput() {
        phone = "";
        code = "";
        name = "";
        email = "";
        view.clearErrors();
    }

    @Override
    public void finishFlow() {
        stopTimer();
        unregisterSmsReceiver();
        disposables.clear();
        pending = false;
    }

    private void showPhoneStep() {
        view.showStartScreen();
        view.showInputField(phone, true, this::onPhoneChanged);
        view.setNextButtonEnabled(authProvider.isValidPhone(phone));
    }

    private Unit onPhoneChanged(String text) {
        phone = text;
        view.clearErrors();
        view.setNextButtonEnabled(authProvider.isValidPhone(text));
        return Unit.INSTANCE;
    }

    /**
     * Asks the service to send a code to the phone. A code sent less than a minute ago is still
     * awaited, so the code step shows again without a new one.
     */
    private void requestCode() {
        setPending(true);
        view.setStartAuthProgressState(true);
        view.setNextRequestProgressState(true);
        disposables.add(authProvider.checkAndVerifyCode("", authProvider.formatPhone(phone))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    onCodeRequestDone();
                    if (sent) {
                        // a code typed before is void once a new one is sent
                        code = "";
                        authProvider.markSmsRequested();
                        analyticsProvider.logEvent("on_auth_code_requested");
                        showCodeStep();
                    } else {
                        view.showError(context.getString(R.string.auth_code_request_error));
                    }
                }, error -> {
                    onCodeRequestDone();
                    if (error instanceof ResendTimer.PendingRequestException) {
                        showCodeStep();
                    } else {
                        handleError(error);
                    }
                }));
    }

    private void onCodeRequestDone() {
        setPending(false);
        view.setStartAuthProgressState(false);
        view.setNextRequestProgressState(false);
    }

    private void showCodeStep() {
        view.setCodeSendMessage(context.getString(R.string.auth_code_sent, phone));
        view.showCodeInput(code, this::onCodeChanged);
        view.setCodeInputButtonsState(false);
        startTimer();
        registerSmsReceiver();
        startSmsConsent();
    }

    /**
     * A whole code is checked at once.
     */
    private Unit onCodeChanged(String text) {
        code = text;
        if (authProvider.isValidCode(text) && !pending) {
            verifyCode();
        }
        return Unit.INSTANCE;
    }

    /**
     * The code registers the phone; the session starts when the service takes it.
     */
    private void verifyCode() {
        setPending(true);
        view.hideKeyboard();
        view.setCommonLoadProgress(true, AuthView.ProgressBarMode.STEP);
        disposables.add(authProvider.signIn(phone, code, null, null, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(signedIn -> {
                    setPending(false);
                    view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE);
                    if (signedIn) {
                        onSignedIn();
                    } else {
                        view.showFieldError(context.getString(R.string.auth_code_wrong), this::onCodeChanged);
                    }
                }, error -> {
                    setPending(false);
                    view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE);
                    handleError(error);
                }));
    }

    /**
     * With the session started, the push token is registered, what the start loads for a signed-in
     * client is loaded (the config with their promotion, bundles, orders) and the client's account;
     * a client with no name fills the profile first.
     */
    private void onSignedIn() {
        stopTimer();
        unregisterSmsReceiver();
        authProvider.setAuthorized(true);
        analyticsProvider.logEvent("on_auth_complete");

        setPending(true);
        view.setCommonLoadProgress(true, AuthView.ProgressBarMode.FULL);
        disposables.add(pushProvider.sync(true)
                .onErrorReturnItem(false)
                .flatMap(synced -> AppConfig.getInstance().observeDataState().lastOrError())
                .flatMap(loaded -> clientInfoProvider.loadClientInfo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientLoaded, error -> {
                    setPending(false);
                    view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE);
                    loggingProvider.logCaughtError(error);
                    showProfileStep();
                }));
    }

    private void onClientLoaded(List<ClientInfo> clients) {
        setPending(false);
        view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE);
        BonusInfo client = clientInfoProvider.getClientInfo();
        if (client == null || TextUtils.isEmpty(client.getClientName())) {
            showProfileStep();
        } else {
            completeFlow();
        }
    }

    private void showProfileStep() {
        BonusInfo client = clientInfoProvider.getClientInfo();
        if (TextUtils.isEmpty(name) && client != null && client.getClientName() != null) {
            name = client.getClientName();
        }
        if (TextUtils.isEmpty(email) && clientInfoProvider.getEmail() != null) {
            email = clientInfoProvider.getEmail();
        }

        view.showProfileStep();
        view.setTopBarTitle(context.getString(R.string.auth_profile_title));
        view.setPhotoDrawable(this::onPhotoSourceChosen, ContextCompat.getDrawable(context, R.drawable.ic_auth_profile_photo));
        if (view.getProfileImage() != null) {
            uploadProfileImage(view.getProfileImage());
        }
        view.showEditField(context.getString(R.string.auth_profile_name),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, name, text -> {
                    name = text;
                    view.setUpdateProfileButtonState(isInputComplete());
                    return Unit.INSTANCE;
                });
        view.showEditField(context.getString(R.string.auth_profile_email),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email, text -> {
                    email = text;
                    view.setUpdateProfileButtonState(isInputComplete());
                    return Unit.INSTANCE;
                });
        view.setUpdateProfileButtonState(isInputComplete());
    }

    /**
     * The service takes the name and e-mail; the photo is kept in the app's files as profile.jpg,
     * where the side menu reads the avatar. A given e-mail waits for its confirmation.
     */
    private void saveProfile() {
        setPending(true);
        view.hideKeyboard();
        view.setProfileUpdateProgressState(true);
        Bitmap photo = view.getProfileImage();
        disposables.add(clientInfoProvider.updateProfile(name.trim(), email.trim(), "", !TextUtils.isEmpty(email.trim()))
                .doOnSuccess(saved -> savePhoto(photo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    setPending(false);
                    view.setProfileUpdateProgressState(false);
                    if (TextUtils.isEmpty(email.trim())) {
                        completeFlow();
                    } else {
                        showMailStep();
                    }
                }, error -> {
                    setPending(false);
                    view.setProfileUpdateProgressState(false);
                    handleError(error);
                }));
    }

    /**
     * The profile is saved with the service even when the photo cannot be written.
     */
    private void savePhoto(Bitmap photo) {
        if (photo == null) {
            return;
        }
        try (OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), "profile.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            loggingProvider.logCaughtError(e);
        }
    }

    private void showMailStep() {
        view.setDisplayState(AuthView.DisplayState.CHECK_MAIL);
        view.setTopBarTitle(context.getString(R.string.auth_mail_title));
        view.setMailConfirmedButtonState(true);
        view.showMessage(context.getString(R.string.auth_mail_sent, email.trim()));
    }

    /**
     * Asks the service whether the link in the mail was opened; until then the step stays.
     */
    private void checkMail() {
        setPending(true);
        view.setMailConfirmedButtonState(false);
        view.setProfileUpdateProgressState(true);
        disposables.add(clientInfoProvider.checkMailConfirmed()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(confirmed -> {
                    setPending(false);
                    view.setProfileUpdateProgressState(false);
                    view.setMailConfirmedButtonState(true);
                    if (confirmed) {
                        view.setDisplayState(AuthView.DisplayState.MAIL_CONFIRMED);
                        confirmCurrentStep();
                    } else {
                        view.showMessage(context.getString(R.string.auth_mail_not_confirmed));
                    }
                }, error -> {
                    setPending(false);
                    view.setProfileUpdateProgressState(false);
                    view.setMailConfirmedButtonState(true);
                    handleError(error);
                }));
    }

    /**
     * Signed in: the main screen opens, unless the sign-in was started from it.
     */
    private void completeFlow() {
        finishFlow();
        if (!startFromMain) {
            MainActivity.start(context);
        }
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private void handleError(Throwable error) {
        loggingProvider.logCaughtError(error);
        if (error instanceof ResendTimer.BlockedException) {
            view.showAlert(R.string.auth_blocked, false, () -> Unit.INSTANCE);
        } else if (error instanceof ResendTimer.ExpiredException) {
            view.showAlert(R.string.auth_code_expired, true, () -> {
                code = "";
                showPhoneStep();
                return Unit.INSTANCE;
            });
        } else if (error instanceof ResendTimer.InvalidSessionException) {
            view.showAlert(R.string.auth_session_invalid, true, () -> Unit.INSTANCE);
        } else {
            view.showError(context.getString(R.string.auth_network_error));
        }
    }

    private void setPending(boolean pending) {
        this.pending = pending;
    }

    // endregion

    // region Resend timer

    /**
     * Each second the time left before another code; at its end the code may be asked again.
     */
    private void startTimer() {
        stopTimer();
        updateTimer();
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> updateTimer(), loggingProvider::logCaughtError);
    }

    private void updateTimer() {
        if (authProvider.isResendAvailable()) {
            view.setTimeToNextRequest(authProvider.getResendTimeText());
            view.setCodeInputButtonsState(false);
        } else {
            view.setTimeToNextRequest("");
            view.setCodeInputButtonsState(true);
            stopTimer();
        }
    }

    private void stopTimer() {
        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    // endregion

    // region SMS

    /**
     * Asks the user's consent to read the next SMS; without Google Play services the code is typed.
     */
    private void startSmsConsent() {
        try {
            SmsRetriever.getClient(context).startSmsUserConsent(null);
        } catch (RuntimeException e) {
            loggingProvider.logCaughtError(e);
        }
    }

    private void registerSmsReceiver() {
        if (smsReceiver != null) {
            return;
        }
        smsReceiver = new SmsRetrieverReceiver();
        smsReceiver.setSmsBroadcastReceiverListener(new SmsRetrieverReceiver.SmsListener() {
            @Override
            public void onTimeout() {
            }

            @Override
            public void onConsentReceived(Intent intent) {
                if (intent != null && context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, REQUEST_SMS_CONSENT);
                }
            }
        });
        context.registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null);
    }

    private void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            context.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * The four-digit code standing alone in the SMS goes into the code field, which checks it.
     */
    @Override
    public void handleSmsCode(String message) {
        MatchResult match = CodeRegexProvider.INSTANCE.invoke().find(message, 0);
        if (match != null) {
            view.setConfirmationCode(match.getValue());
        }
    }

    // endregion

    // region Photo

    private Unit onPhotoSourceChosen(String source) {
        if (!(context instanceof Activity)) {
            return Unit.INSTANCE;
        }
        if ("camera".equals(source)) {
            ((Activity) context).startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            ((Activity) context).startActivityForResult(intent, REQUEST_GALLERY);
        }
        return Unit.INSTANCE;
    }

    /**
     * The camera is asked for its thumbnail only, so no file of its own is waited for.
     */
    @Override
    public Uri getPendingImageUri() {
        return null;
    }

    /**
     * Some cameras give the content address twice over; the doubled part is cut off.
     */
    @Override
    public void handleCameraImage(Uri uri) {
        String fixed = ContentUriRegexProvider.INSTANCE.invoke().replace(uri.toString(), "");
        handleGalleryImage(Uri.parse(fixed));
    }

    @Override
    public void handleGalleryImage(Uri uri) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
                uploadProfileImage(bitmap);
            }
        } catch (Exception e) {
            loggingProvider.logCaughtError(e);
            view.showError(context.getString(R.string.auth_photo_error));
        }
    }

    /**
     * The photo is shown in the profile, which keeps it when saved; a tap on it offers another
     * one.
     */
    @Override
    public void uploadProfileImage(Bitmap bitmap) {
        view.showBitmapWithAction(bitmap, () -> onPhotoSourceChosen("gallery"));
    }

    // endregion
}
