/*
 * Hosts the settings screen. onCreate inflates the layout, binds views and injects the presenter
 * and screen. It then sets up the top bar, attaches the screen view to the content container and
 * starts a background load, and only then hands the screen to the presenter and initializes it.
 * Back presses, from the device or the top bar, step through the presenter's back stack first and
 * leave the activity only when it cannot go back. The load completes on the main thread and
 * refreshes the presenter, and any error is logged.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.di.component.ActivityComponent;
import ru.zenrenix.taxophone.di.module.ActivityModule;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class SettingsActivity extends BaseActivity implements ActivityCallback {

    /**
     * Shared instance behind launch(); its start does nothing when the context is null.
     */
    public static final Launcher launcher = new Launcher(null);
    public SettingsScreen view;
    public SettingsPresenter presenter;

    @BindView(ru.zenrenix.taxophone.R.id.content_container)
    public ViewGroup container;

    @BindView(ru.zenrenix.taxophone.R.id.standard_top_bar)
    public TopBarView topBarView;

    private Disposable disposable;

    public static final void launch(Context context) {
        launcher.start(context);
    }

    /**
     * Reached from the top bar click listener installed in SettingsView.setupTopBar, so a top bar
     * click behaves exactly like the back key.
     */
    @Override
    public void call() {
        onBackPressed();
    }

    /**
     * Throws UninitializedPropertyAccessException naming the field instead of returning null, and
     * the other getters below do the same, so binding and injection must run before any of them is
     * read.
     */
    public final ViewGroup getContainer() {
        ViewGroup container = this.container;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("container");
            throw null;
        } else {
            return container;
        }
    }

    public final SettingsPresenter getPresenter() {
        SettingsPresenter presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
            throw null;
        } else {
            return presenter;
        }
    }

    public final TopBarView getTopBarView() {
        TopBarView topBarView = this.topBarView;
        if (topBarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("topBarView");
            throw null;
        } else {
            return topBarView;
        }
    }

    public final SettingsScreen getView() {
        SettingsScreen view = this.view;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("view");
            throw null;
        } else {
            return view;
        }
    }

    public void injectDependencies() {
        ActivityComponent.Builder builder = ActivityComponent.builder();
        builder.activityModule(new ActivityModule(this));
        builder.build().inject(this);
    }

    @Override
    public void onBackPressed() {
        // If the back stack can step back, it steps and redraws through updateViews; otherwise
        // default back handling runs, which normally finishes the activity.
        if (getPresenter().getBackStack().canGoBack()) {
            getPresenter().getBackStack().goBack();
            updateViews();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ru.zenrenix.taxophone.R.layout.activity_tariffs);
        // Binding must follow setContentView so that container and topBarView are found; until
        // then getContainer and getTopBarView throw.
        ButterKnife.bind(this);
        // Fills view and presenter, which the following lines read through the throwing getters.
        injectDependencies();
        getView().setupTopBar(getTopBarView(), this);
        attachView(getContainer().getId(), (View) getView());
        // Results are delivered through the main thread scheduler, so they arrive after onCreate
        // returns, when the presenter already has its view and is initialized.
        this.subscribeToData();
        getPresenter().setView(getView());
        getPresenter().initialize();
    }

    @Override
    protected void onDestroy() {
        // Disposing keeps pending load callbacks from reaching a destroyed activity; the field is
        // null only if onCreate never reached the subscription.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        getPresenter().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh runs before resume, and openMainScreen hands the settings screen to the router's
        // openScreen on every resume, not only the first.
        getPresenter().refresh();
        getPresenter().resume();
        this.openMainScreen();
    }

    private final void openMainScreen() {
        getPresenter().getRouter().openScreen(this, Screens.SETTINGS, SettingsActivity.class, new Bundle());
    }

    private final void subscribeToData() {
        // load reports only completion or failure, so the success handler receives no value.
        disposable = VtmGroupProvider.getInstance().load().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            onDataLoadComplete(this);
        }, (throwable) -> {
            onDataLoadError(this, throwable);
        });
    }

    private static final void onDataLoadComplete(SettingsActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // The finished subscription is disposed before the presenter refreshes.
        Disposable disposable = activity.disposable;
        if (disposable != null) {
            disposable.dispose();
        }

        activity.getPresenter().refresh();
    }

    private static final void onDataLoadError(SettingsActivity activity, Throwable throwable) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Failures are only logged, and the screen keeps its current state.
        activity.getPresenter().getErrorHandler().log(throwable);
    }

    public static final class Launcher {
        private Launcher() {
        }

        public final void start(Context context) {
            Intent intent = new Intent(context, SettingsActivity.class);
            if (context != null) {
                context.startActivity(intent);
            }

        }

        /**
         * The argument is ignored; the static launcher field passes null.
         */
        public Launcher(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
