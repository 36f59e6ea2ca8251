package ru.zenrenix.taxophone.domain.modes;

import ru.zenrenix.taxophone.core.settings.AppSettings;

/**
 * The work mode of the main screen: the usual taxi order, or the special-transport mode.
 */
public class ModeManager {

    private static ModeManager instance;

    public static synchronized ModeManager getInstance() {
        if (instance == null) {
            instance = new ModeManager();
        }
        return instance;
    }

    /** True while the special-transport mode is on */
    public boolean isModeActive() {
        return AppSettings.getInstance().isSpecialTransportMode();
    }
}
