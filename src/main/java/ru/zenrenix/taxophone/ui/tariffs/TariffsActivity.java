/*
 * Shows the tariffs screen: this activity binds its layout views, receives an injected presenter
 * and view, places the view in the content container and has the presenter load the tariffs into
 * it. onCreate runs these steps in a fixed order: layout, view binding, injection, top bar setup,
 * attaching the view, and then the presenter's attach, start and loadContent. onDestroy stops the
 * presenter. Every resume logs a screen view through the presenter's analytics provider. The top
 * bar reports back through ActivityCallback.call, which acts as a back press.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.jvm.internal.DefaultConstructorMarker;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.di.component.ActivityComponent;
import ru.zenrenix.taxophone.di.module.ActivityModule;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.core.analytics.screens.Screens;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class TariffsActivity extends BaseActivity implements ActivityCallback {
    public static final TariffsActivity.Companion Companion = new TariffsActivity.Companion(null);

    /**
     * Set through TariffsActivityInjector during injectDependencies and null until then, so
     * onCreate must inject before the first getPresenter call.
     */
    public TariffsPresenter presenter;

    public TariffsMvpView view;

    @BindView(R.id.content_container)
    public ViewGroup container;

    @BindView(R.id.standard_top_bar)
    public TopBarView topBarView;


    public static final class Companion {
        private Companion() {
        }

        /**
         * Starts the activity with an explicit intent. When the context is null, no activity
         * starts and no error is raised.
         */
        public final void launch(Context context) {
            Intent intent = new Intent(context, TariffsActivity.class);
            if (context != null) {
                context.startActivity(intent);
            }
        }

        // synthetic
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Runs from onResume, so coming back to this screen logs a new view each time.
     */
    private final void openTariffsScreen() {
        getPresenter().getAnalyticsProvider().logScreenView(this, Screens.TARIFFS, TariffsActivity.class, new Bundle());
    }

    @Override
    public void call() {
        // The top bar calls this through ActivityCallback, registered in onCreate, so tapping it
        // behaves like the system back button.
        onBackPressed();
    }

    public final ViewGroup getContainer() {
        return this.container;
    }

    public final TariffsPresenter getPresenter() {
        return this.presenter;
    }

    public final TopBarView getTopBarView() {
        return this.topBarView;
    }

    public final TariffsMvpView getView() {
        return this.view;
    }

    public void injectDependencies() {
        ActivityComponent.Builder builder = ActivityComponent.builder();
        ActivityModule module = new ActivityModule(this);
        builder.module(module);
        ActivityComponent component = builder.build();
        component.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        // This must run after setContentView, or container and topBarView are not found. Injection
        // comes next because the following lines need both the bound views and the injected
        // fields.
        ButterKnife.bind(this);
        this.injectDependencies();
        this.getView().initTopBar(this.getTopBarView(), this);
        // The injected view is cast to View, so its implementation must be an Android View. It is
        // placed under the container's id.
        this.attachView(this.getContainer().getId(), (View)this.getView());
        // The view must be attached before loadContent, because loadContent hands the page or URL
        // straight to it.
        this.getPresenter().attachView(this.getView());
        this.getPresenter().start();
        this.getPresenter().loadContent();
    }

    @Override
    protected void onDestroy() {
        this.getPresenter().stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.openTariffsScreen();
    }

    public static final void start(Context context) {
        Companion.launch(context);
    }
}
