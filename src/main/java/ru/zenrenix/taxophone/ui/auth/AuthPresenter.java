/*
 * Contract between AuthActivity and its presenter, built on BasePresenter for AuthViewContract.
 * Default methods map the activity's lifecycle names onto BasePresenter calls. The abstract
 * methods cover top-bar setup, step confirmation and back navigation, image and SMS-code handling
 * from activity results, and flow state.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthPresenter extends BasePresenter<AuthViewContract> {
    /**
     * AuthActivity's names for the BasePresenter steps: setView and init in onCreate, destroy in
     * onDestroy.
     */
    default void setView(AuthViewContract view) {
        attachView(view);
    }

    default void init() {
        start();
    }

    default void destroy() {
        // stop runs before detachView, so the presenter still holds its view while stopping.
        stop();
        detachView();
    }

    void attachTopBar(TopBarView topBarView, ActivityCallback activityCallback);

    boolean canConfirmStep();

    void confirmCurrentStep();

    Analytics getAnalytics();

    Uri getPendingImageUri();

    void handleCameraImage(Uri uri);

    void handleGalleryImage(Uri uri);

    void handleSmsCode(String message);

    boolean hasPendingAction();

    boolean isInputComplete();

    void navigateBack();

    void onViewPaused();

    void onViewResumed();

    void resetInput();

    void restoreFlow();

    void setBackEnabled(boolean enabled);

    void setStartMode(boolean startMode);

    void submitInput();

    void uploadProfileImage(Bitmap bitmap);

    void finishFlow();
}
