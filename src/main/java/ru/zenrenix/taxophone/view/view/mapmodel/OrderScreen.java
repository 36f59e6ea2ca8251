/*
 * Two order screens: the main screen and the finishing screen.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum OrderScreen {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN
}
