/*
 * Two marker sizes: normal and small.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum MarkerSize {
    NORMAL,
    SMALL
}
