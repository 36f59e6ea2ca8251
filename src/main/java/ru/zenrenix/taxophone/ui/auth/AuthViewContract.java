/*
 * Operations the authorization presenter performs on its screen: switching and reading the display
 * state, showing inputs, dialogs, alerts and progress indicators, and updating the top bar and
 * profile photo. Many dialog and input methods take a callback through which the view reports the
 * user's choice or entered text. ViewDefaults supplies a default progress mode for
 * setCommonLoadProgress.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthViewContract {
    void askForConfirmation(Function1<? super Boolean, Unit> onResult);

    void clearErrors();

    /**
     * AuthActivity reads this on every back press and top-bar callback to choose between
     * confirming, submitting, stepping back or leaving.
     */
    AuthView.DisplayState getDisplayState();

    /**
     * Being a PublishSubject, it lets the view push each text change, and subscribers see only
     * changes made after they subscribe.
     */
    PublishSubject<String> getInputChanges();

    Bitmap getProfileImage();

    void hideKeyboard();

    void setCodeInputButtonsState(boolean enabled);

    void setCodeSendMessage(String message);

    void setCommonLoadProgress(boolean visible, AuthView.ProgressBarMode progressBarMode);

    void setConfirmationCode(String code);

    void setDisplayState(AuthView.DisplayState displayState);

    void setInputEnabled(boolean enabled, boolean editable);

    void setMailConfirmedButtonState(boolean enabled);

    void setNextButtonEnabled(boolean enabled);

    void setNextRequestProgressState(boolean inProgress);

    void setPhotoDrawable(Function1<? super String, Unit> onResult, Drawable drawable);

    void setProfileUpdateProgressState(boolean inProgress);

    void setStartAuthProgressState(boolean inProgress);

    void setTimeToNextRequest(String time);

    void setTopBarTitle(String title);

    void setUpdateProfileButtonState(boolean enabled);

    void showAlert(int messageId, boolean cancelable, Function0<Unit> action);

    void showBitmapWithAction(Bitmap bitmap, Function0<Unit> action);

    void showCodeInput(String code, Function1<? super String, Unit> onInput);

    void showConfirmDialog(String message, Function0<Unit> onConfirm);

    void showDialogWithAction(int messageId, Function0<Unit> action);

    void showEditDialog(String title, int inputType, String value, Function1<? super String, Unit> onChanged, String hint);

    void showEditField(String title, int inputType, String value, Function1<? super String, Unit> onChanged);

    void showError(String message);

    void showFieldError(String message, Function1<? super String, Unit> onInput);

    void showInputField(String value, boolean enabled, Function1<? super String, Unit> onChanged);

    void showLoading();

    void showMessage(String message);

    void showMessageWithAction(int messageId, boolean cancelable, Function0<Unit> action);

    void showOptionDialog(int messageId, boolean cancelable, Function0<Unit> action);

    void showProfileImage(Drawable drawable, Function0<Unit> onClick);

    void showProfileStep();

    void showStartScreen();

    void showTextInput(String value, boolean enabled, Function1<? super String, Unit> onChanged);

    void setupTopBar(TopBarView topBar, int layoutStubId, ActivityCallback callback, TopBarView.ActionListener actionListener);

    void attachTopBarView(TopBarView topBarView, int layoutStubId, ActivityCallback callback);

    final class ViewDefaults {
        /**
         * Emulates a default argument: bit 2 of defaultsMask replaces the given progressBarMode
         * with NONE, and other bits leave it unchanged. For example, mask 2 calls
         * setCommonLoadProgress(visible, NONE), while mask 0 passes the given mode through.
         */
        public static void setCommonLoadProgressWithDefaults(AuthViewContract authView, boolean visible, AuthView.ProgressBarMode progressBarMode, int defaultsMask, Object superCall) {
            if (superCall == null) {
                if ((defaultsMask & 2) != 0) {
                    progressBarMode = AuthView.ProgressBarMode.NONE;
                }
                authView.setCommonLoadProgress(visible, progressBarMode);
                return;
            }
            // A non-null superCall is rejected, and the view is not touched.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
        }
    }
}
