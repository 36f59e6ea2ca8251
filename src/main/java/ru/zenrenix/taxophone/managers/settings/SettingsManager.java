package ru.zenrenix.taxophone.managers.settings;

import ru.zenrenix.taxophone.order_sync.settings.FeatureFlags;

/**
 * Settings of the order screen.
 */
public class SettingsManager {

    private static SettingsManager instance;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /** Whether the choice of a crew stays open on the screen (server setting display_choose_crew_on_main_screen) */
    public boolean isFeatureEnabled() {
        return FeatureFlags.isDisplayChooseCrewOnMainScreen();
    }
}
