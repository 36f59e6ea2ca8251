/*
 * Assigns the injected presenter and view directly to TariffsActivity's public fields, one static
 * setter per field.
 */
package ru.zenrenix.taxophone.ui.tariffs;

public final class TariffsActivityInjector {
    public static void setPresenter(TariffsActivity activity, TariffsPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(TariffsActivity activity, TariffsMvpView view) {
        activity.view = view;
    }
}
