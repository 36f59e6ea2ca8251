/*
 * Five app-mode constants, from full-mode screens to fast and special-transport modes.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum AppMode {
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_FAST_MODE,
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_SPECIAL_TRANSPORT_MODE    // спецтранспорт
}
