package ru.zenrenix.taxophone.managers.notifications;

import androidx.core.app.NotificationManagerCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's notifications in the status bar.
 */
public class NotificationsManager {

    private static NotificationsManager instance;

    public static synchronized NotificationsManager getInstance() {
        if (instance == null) {
            instance = new NotificationsManager();
        }
        return instance;
    }

    /** Removes every notification the app shows */
    public void clear() {
        NotificationManagerCompat.from(TaxophoneApplication.instance()).cancelAll();
    }
}
