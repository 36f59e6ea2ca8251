/*
 * Static setters that place a presenter and a screen into the activity's public fields, which its
 * getters then read.
 */
package ru.zenrenix.taxophone.ui.settings;

public final class SettingsActivityInjector {

    public static void setPresenter(SettingsActivity activity, SettingsPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(SettingsActivity activity, SettingsScreen view) {
        activity.view = view;
    }
}
