/*
 * Static setters that assign a SharingActivity's public view and presenter fields from outside the
 * class.
 */
package ru.zenrenix.taxophone.ui.sharing;

public final class SharingActivityInjector {

    public static void setView(SharingActivity target, SharingViewContract view) {
        target.view = view;
    }

    public static void setPresenter(SharingActivity target, SharingPresenter presenter) {
        target.presenter = presenter;
    }
}
