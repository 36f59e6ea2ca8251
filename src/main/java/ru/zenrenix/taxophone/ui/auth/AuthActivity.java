/*
 * Hosts the authorization flow. onCreate binds the layout, obtains the presenter and view from the
 * activity component, attaches the view into the content container and starts the presenter;
 * resume, pause and destroy are then forwarded to the presenter. Both back presses and the
 * ActivityCallback handed to attachTopBar read the view's display state, and then either let the
 * presenter confirm, submit or step back, or reset the input, finish the flow, open MainActivity
 * and close. Activity results carrying images or SMS text go to matching presenter handlers, and a
 * static starter builds the launch intent with the start_mode extra.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.jvm.internal.DefaultConstructorMarker;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.di.component.ActivityComponent;
import ru.zenrenix.taxophone.di.module.ActivityModule;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class AuthActivity extends BaseActivity implements ActivityCallback {

    /**
     * AuthActivityInjector's setters write these two fields directly; both are expected to be set
     * by setupDependencies before any other use.
     */
    public AuthPresenter presenter;
    public AuthViewContract view;

    /**
     * Filled by ButterKnife.bind in onCreate and null before it.
     */
    @BindView(R.id.content_container) public ViewGroup container;
    @BindView(R.id.standard_top_bar) public TopBarView topBarView;

    /**
     * Builds an ActivityComponent around an ActivityModule wrapping this activity, then injects
     * into it; getPresenter and getAuthView depend on this having run.
     */
    public void setupDependencies() {
        ActivityComponent.Builder builder = ActivityComponent.builder();
        builder.activityModule(new ActivityModule(this));
        builder.build().inject(this);
    }

    public final ViewGroup getContainerView() {
        return container;
    }

    public final AuthPresenter getPresenter() {
        return presenter;
    }

    public final TopBarView getTopBar() {
        return topBarView;
    }

    public final AuthViewContract getAuthView() {
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        // Binding must come after setContentView, since the annotated views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);
        setupDependencies();
        // The view is cast to View, so the AuthViewContract implementation must be an Android
        // View, or this throws ClassCastException. The container id must exist, which requires the
        // binding above.
        attachView(getContainerView().getId(), (View) getAuthView());
        // The order matters: the view is given to the presenter before init starts it, and the top
        // bar is attached afterwards.
        getPresenter().setView(getAuthView());
        getPresenter().init();
        getPresenter().attachTopBar(getTopBar(), this);
        // With no extras, setStartMode is never called and the presenter keeps its own default.
        applyStartMode(getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: the presenter resumes, the flow is restored, then the screen view
        // is logged.
        getPresenter().onViewResumed();
        getPresenter().restoreFlow();
        logScreenView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPresenter().onViewPaused();
    }

    @Override
    protected void onDestroy() {
        // Back is disabled before the presenter stops and detaches, and both happen before the
        // platform destroys the activity.
        getPresenter().setBackEnabled(false);
        getPresenter().destroy();
        super.onDestroy();
    }

    private void logScreenView() {
        getPresenter().getAnalytics().logScreenView(this, Screens.AUTH, AuthActivity.class, new Bundle());
    }

    @Override
    public void onBackPressed() {
        // Decision rules. In the three confirmation states, a confirmable step is confirmed,
        // otherwise the presenter steps back, and the activity stays open either way. In
        // INPUT_INFO, complete input is submitted and a pending action blocks back; otherwise back
        // is enabled and the flow exits. Any other state exits unless an action is pending. For
        // example, CHECK_MAIL with canConfirmStep false calls navigateBack and returns.
        AuthView.DisplayState displayState = getAuthView().getDisplayState();
        switch (displayState) {
            case CHECK_CODE:
            case MAIL_CONFIRMED:
            case CHECK_MAIL:
                if (getPresenter().canConfirmStep()) {
                    getPresenter().confirmCurrentStep();
                    return;
                }
                getPresenter().navigateBack();
                return;
            case INPUT_INFO:
                if (getPresenter().isInputComplete()) {
                    getPresenter().submitInput();
                    return;
                }
                if (!getPresenter().hasPendingAction()) {
                    getPresenter().setBackEnabled(true);
                    break;
                }
                return;
            default:
                if (!getPresenter().hasPendingAction()) {
                    break;
                }
                return;
        }
        // Exit path: reset input, finish the flow, open MainActivity, then let the platform close
        // this activity.
        getPresenter().resetInput();
        getPresenter().finishFlow();
        MainActivity.start(this);
        super.onBackPressed();
    }

    @Override
    public void call() {
        // Same state rules as onBackPressed. The exit path runs the same exit steps once and then
        // closes the activity.
        AuthView.DisplayState displayState = getAuthView().getDisplayState();
        switch (displayState) {
            case CHECK_CODE:
            case MAIL_CONFIRMED:
            case CHECK_MAIL:
                if (getPresenter().canConfirmStep()) {
                    getPresenter().confirmCurrentStep();
                    return;
                }
                getPresenter().navigateBack();
                return;
            case INPUT_INFO:
                if (getPresenter().isInputComplete()) {
                    getPresenter().submitInput();
                    return;
                }
                if (!getPresenter().hasPendingAction()) {
                    getPresenter().setBackEnabled(true);
                    getPresenter().resetInput();
                    getPresenter().finishFlow();
                    break;
                }
                return;
            default:
                if (!getPresenter().hasPendingAction()) {
                    getPresenter().resetInput();
                    getPresenter().finishFlow();
                    break;
                }
                return;
        }
        MainActivity.start(this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; any other result, such as a cancelled pick, is ignored.
        if (resultCode != -1) return;
        switch (requestCode) {
            // Request 845 passes the returned data URI to handleGalleryImage; a missing intent or
            // URI does nothing.
            case 845:
                if (data != null && data.getData() != null) {
                    getPresenter().handleGalleryImage(data.getData());
                    return;
                }
                return;
            case 846:
                // Request 846 expects a Bitmap under the "data" extra; the instanceof check also
                // rejects null and non-Bitmap values, which end the method without action.
                Object bitmapObject = null;
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        bitmapObject = bundle.get("data");
                    }
                }
                if (bitmapObject != null && bitmapObject instanceof Bitmap) {
                    getPresenter().uploadProfileImage((Bitmap) bitmapObject);
                    return;
                }
                break;
            // Request 847 tries three sources in order: the intent's data URI, then its action
            // string parsed as a URI, then the presenter's pending image URI. For example, a null
            // intent falls through to getPendingImageUri and is handled only if that URI is
            // non-null.
            case 847:
                if (data != null && data.getData() != null) {
                    getPresenter().handleCameraImage(data.getData());
                    return;
                } else if (data != null && data.getAction() != null) {
                    Uri uri = Uri.parse(data.getAction());
                    if (uri != null) {
                        getPresenter().handleCameraImage(uri);
                        return;
                    }
                    return;
                } else {
                    Uri pendingUri = getPresenter().getPendingImageUri();
                    if (pendingUri != null) {
                        getPresenter().handleCameraImage(pendingUri);
                    }
                    return;
                }
            case 848:
                // SMS text delivered by the SMS Retriever API
                if (data != null) {
                    String messageBody = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    // A missing or empty message never reaches handleSmsCode.
                    if (messageBody != null && messageBody.length() > 0) {
                        getPresenter().handleSmsCode(messageBody);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void applyStartMode(Bundle extras) {
        if (extras != null) {
            // Bundle.getBoolean returns false when the key is absent.
            boolean startMode = extras.getBoolean("start_mode");
            getPresenter().setStartMode(startMode);
        }
    }

    /**
     * Static launcher shared by start and startWithMode. launchWithModeDefault emulates a default
     * argument: bit 2 of defaultsMask forces startMode to false, and the last parameter is
     * ignored.
     */
    public static final class AuthActivityStarter {
        public final void launch(Context context) {
            // Mask 2 always sets the default, so launch(context) ends in launchWithMode(context,
            // false).
            launchWithModeDefault(this, context, false, 2, null);
        }

        private AuthActivityStarter() {
        }

        public AuthActivityStarter(DefaultConstructorMarker marker) {
            this();
        }

        public static void launchWithModeDefault(AuthActivityStarter starter, Context context, boolean startMode, int defaultsMask, Object unused) {
            if ((defaultsMask & 2) != 0) {
                startMode = false;
            }
            starter.launchWithMode(context, startMode);
        }

        public final void launchWithMode(Context context, boolean startFromMain) {
            Intent intent = new Intent(context, AuthActivity.class);
            intent.putExtra("start_mode", startFromMain);
            // With a null context the intent is built but nothing is started.
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }

    public static final void start(Context context) {
        starter.launch(context);
    }

    public static final void startWithMode(Context context, boolean startFromMain) {
        starter.launchWithMode(context, startFromMain);
    }

    public static final AuthActivityStarter starter = new AuthActivityStarter(null);
}
