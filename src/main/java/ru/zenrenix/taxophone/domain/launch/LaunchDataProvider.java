package ru.zenrenix.taxophone.domain.launch;

import android.content.Intent;

/**
 * What the app was launched with. A launcher shortcut of a favourite address (extra "FAVORITE_ID")
 * gives the order its start address, so the start need not wait for the client's location.
 */
public class LaunchDataProvider {
    private static LaunchDataProvider instance;

    private long favoriteId;

    private LaunchDataProvider() {
    }

    public static synchronized LaunchDataProvider getInstance() {
        if (instance == null) {
            instance = new LaunchDataProvider();
        }
        return instance;
    }

    /** Reads the launch intent; what an earlier launch brought is forgotten. */
    public void parseIntent(Intent intent) {
        favoriteId = intent.getLongExtra("FAVORITE_ID", 0);
    }

    public boolean hasStartAddress() {
        return favoriteId > 0;
    }
}
