package ru.zenrenix.taxophone.ui.about;

import ru.zenrenix.taxophone.core.analytics.Analytics;

/**
 * The presenter of the about screen, as AboutActivity drives it.
 */
public interface AboutContract {
    void setView(AboutView view);

    Analytics getAnalytics();

    /**
     * Gives the view its actions, the flags of the optional rows and the version text.
     */
    void bindView();

    void onAboutOpened();

    void init();

    void destroy();
}
