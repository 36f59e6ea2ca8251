/*
 * Static setters that write AuthActivity's presenter and view fields directly, with no null
 * checks.
 */
package ru.zenrenix.taxophone.ui.auth;

public final class AuthActivityInjector {
    public static void setPresenter(AuthActivity instance, AuthPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setAuthView(AuthActivity instance, AuthViewContract authView) {
        instance.view = authView;
    }
}
