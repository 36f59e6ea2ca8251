/*
 * Four colour choices for a map marker, from accent to white.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum MarkerColor {
    ACCENT,
    DARK_TRANSPARENT,
    SECONDARY_ACCENT,
    WHITE
}
