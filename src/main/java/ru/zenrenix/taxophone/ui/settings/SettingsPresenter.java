/*
 * Contract the settings activity drives: setView, then initialize once, refresh on each resume and
 * after the data load, plus accessors for the router, the error logger and the back stack.
 */
package ru.zenrenix.taxophone.ui.settings;

import ru.zenrenix.taxophone.mvp.base.BasePresenter;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.logging.AppLogger;

public interface SettingsPresenter extends BasePresenter<SettingsScreen> {

    public void initialize();

    public void refresh();

    public Analytics getRouter();

    public AppLogger getErrorHandler();

    public VtmGroupProvider getBackStack();
}
