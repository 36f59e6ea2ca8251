/*
 * Hosts the about screen by pairing an AboutView with an AboutPresenter. The presenter is built in
 * onCreate, gets the view, then is initialised and bound. Each resume reports the screen as
 * opened, and the presenter is destroyed with the activity.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * About the app and the company, opened from the side menu.
 */
public class AboutActivity extends BaseActivity {

    private AboutContract presenter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.about_title));

        AboutView view = new AboutView(this);
        setContainerView(R.id.about_container, view);

        // The view is passed in before init and bindView, since binding gives actions and texts to
        // that view.
        presenter = new AboutPresenter(this);
        presenter.setView(view);
        presenter.init();
        presenter.bindView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen reports it again, not just the first
        // open.
        presenter.onAboutOpened();
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy so the presenter lets go of its work while the activity is
        // still intact.
        presenter.destroy();
        super.onDestroy();
    }
}
