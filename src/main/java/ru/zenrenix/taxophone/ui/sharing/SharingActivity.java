/*
 * Runs the sharing screen as a host for an injected view and presenter. onCreate inflates the
 * layout, binds the close image and the content container, injects dependencies, wires the close
 * image to back navigation, places the view in the container, then attaches the presenter and
 * hands it the start mode read from the launch intent. The lifecycle then drives the presenter:
 * onResume starts updates, resumes it and logs the screen, onPause pauses it, and onStop stops
 * updates. Starter writes the start mode into the intent as an ordinal, and getStartMode reads it
 * back, falling back to UNKNOWN.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.di.component.ActivityComponent;
import ru.zenrenix.taxophone.di.module.ActivityModule;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public final class SharingActivity extends BaseActivity implements ActivityCallback {

    /**
     * The only Starter instance, since its constructor is private; start() delegates to it.
     */
    public static final Starter starter = new Starter();

    @Inject
    public SharingViewContract view;
    @Inject
    public SharingPresenter presenter;

    @BindView(R.id.close_screen_img)
    public ImageView closeImageView;

    @BindView(R.id.content_container)
    public ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sharing);

        // Has to come after setContentView, because the close image and container are looked up in
        // the layout inflated there.
        ButterKnife.bind(this);

        // view and presenter stay null until this call, so every step below depends on it running
        // first.
        injectDependencies();

        getView().bindCloseButton(getCloseImageView(), this);
        // The cast needs the injected contract implementation to also be a View, as SharingView
        // is; any other implementation throws ClassCastException here.
        setContainerView(getContainer().getId(), (View) getView());

        getPresenter().attachView(getView());
        // The presenter gets the start mode only after the view is attached.
        getPresenter().setStartMode(getStartMode());
    }

    @Override
    protected void onResume() {
        super.onResume();

        getPresenter().startUpdates();
        getPresenter().resume();

        // Logs the screen on every resume, including returns from the background, not only on
        // first creation.
        navigateToSharingScreen();
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the framework's own pause work runs.
        getPresenter().pause();

        super.onPause();
    }

    @Override
    protected void onStop() {
        getPresenter().stopUpdates();

        super.onStop();
    }

    @Override
    public void call() {
        onBackPressed();
    }

    private void navigateToSharingScreen() {
        getPresenter().getNavigator().logScreen(this, Screens.SHARING, SharingActivity.class, new Bundle());
    }

    public void injectDependencies() {
        ActivityComponent.Builder builder = ActivityComponent.builder();
        builder.activityModule(new ActivityModule(this));
        builder.build().inject(this);
    }

    private StartMode getStartMode() {
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // getInt returns 0 when the key is absent, and 0 is ORDER_FINISH's ordinal, so
                // extras without "start_mode" decode as ORDER_FINISH; for example 2 gives PUSH,
                // and 3 or any unmatched value gives UNKNOWN.
                int startModeOrdinal = bundle.getInt("start_mode");
                if (startModeOrdinal == StartMode.ORDER_FINISH.ordinal()) {
                    return StartMode.ORDER_FINISH;
                } else if (startModeOrdinal == StartMode.MENU.ordinal()) {
                    return StartMode.MENU;
                } else if (startModeOrdinal == StartMode.PUSH.ordinal()) {
                    return StartMode.PUSH;
                }
            }
        }

        return StartMode.UNKNOWN;
    }

    public static void start(Context context, StartMode startMode) {
        starter.launch(context, startMode);
    }

    //region Getters
    public SharingViewContract getView() {
        return view;
    }

    public SharingPresenter getPresenter() {
        return presenter;
    }

    public ImageView getCloseImageView() {
        return closeImageView;
    }

    public ViewGroup getContainer() {
        return container;
    }
    //endregion

    public enum StartMode {
        /**
         * Ordinals 0 to 3 are what travels in the "start_mode" extra, so reordering these
         * constants changes which mode an int decodes to.
         */
        ORDER_FINISH,
        MENU,
        PUSH,
        UNKNOWN
    }

    public static final class Starter {

        private Starter() {
        }

        public void launch(Context context, StartMode startMode) {
            Intent intent = new Intent(context, SharingActivity.class);
            // Stored as an ordinal int, which getStartMode decodes by comparing against each
            // constant's ordinal.
            intent.putExtra("start_mode", startMode.ordinal());

            if (context != null)
                context.startActivity(intent);
        }
    }
}
