package ru.zenrenix.taxophone.di.module;

import android.app.Activity;

/**
 * The activity whose presenter and view an ActivityComponent builds; they are created with it as
 * their context.
 */
public class ActivityModule {

    private final Activity activity;

    public ActivityModule(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
