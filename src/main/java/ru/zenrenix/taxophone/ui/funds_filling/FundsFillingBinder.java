/*
 * Static setters that assign a presenter or MVP view to a FundsFillingActivity's public fields,
 * which getPresenter and getView then return.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

public final class FundsFillingBinder {

    public static void injectPresenter(FundsFillingActivity activity, FundsFillingPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectView(FundsFillingActivity activity, FundsFillingMvpView view) {
        activity.view = view;
    }
}
