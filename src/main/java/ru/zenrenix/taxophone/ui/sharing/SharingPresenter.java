/*
 * Presenter for the sharing screen: it provides the analytics object used to log the screen, takes
 * the start mode, and runs updates between startUpdates and stopUpdates.
 */
package ru.zenrenix.taxophone.ui.sharing;

import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;

public interface SharingPresenter extends BasePresenter<SharingViewContract> {

    Analytics getNavigator();

    void setStartMode(SharingActivity.StartMode startMode);

    void startUpdates();

    void stopUpdates();
}
