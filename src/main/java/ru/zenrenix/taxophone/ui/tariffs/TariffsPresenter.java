package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.presentation.base.BasePresenter;
import ru.zenrenix.taxophone.providers.analytics.Analytics;

/**
 * Adds two things to BasePresenter: the analytics access the activity logs with, and the
 * content-loading step.
 */
public interface TariffsPresenter extends BasePresenter<TariffsView2> {
    Analytics getAnalyticsProvider();

    void loadContent();
}
