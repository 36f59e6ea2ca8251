/*
 * Five bottom-sheet states, from maximized through collapsed to status.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum BottomSheetState {
    MAXIMIZED,
    EXPANDED,
    SELECTION,
    COLLAPSED,
    STATUS
}
