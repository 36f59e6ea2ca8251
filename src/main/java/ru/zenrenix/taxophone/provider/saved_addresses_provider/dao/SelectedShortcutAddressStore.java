/*
 * Keeps the id of the shortcut address as a single long in app-private SharedPreferences, fetched
 * afresh through the application instance on each call. Writes use apply, so the in-memory value
 * changes at once and the disk write follows in the background.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.dao;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The id of the saved address chosen as the shortcut, 0 when none is; kept in the preferences
 * "saved_addresses".
 */
public final class SelectedShortcutAddressStore {

    private static final String PREFERENCES_NAME = "saved_addresses";
    private static final String KEY_SELECTED_SHORTCUT = "selected_shortcut";

    private static SharedPreferences getPreferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setSelectedShortcut(long id) {
        getPreferences().edit().putLong(KEY_SELECTED_SHORTCUT, id).apply();
    }

    public static long getSelectedShortcut() {
        // An absent key reads as 0, so after clearSelectedShortcut, or after storing 0 itself, the
        // result is the same 0.
        return getPreferences().getLong(KEY_SELECTED_SHORTCUT, 0);
    }

    public static void clearSelectedShortcut() {
        getPreferences().edit().remove(KEY_SELECTED_SHORTCUT).apply();
    }
}
