/*
 * Tariffs presenter contract: exposes analytics to the activity and loads the content into the
 * view.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.mvp.base.BasePresenter;
import ru.zenrenix.taxophone.core.analytics.Analytics;

public interface TariffsPresenter extends BasePresenter<TariffsMvpView> {
    Analytics getAnalyticsProvider();

    void loadContent();
}
