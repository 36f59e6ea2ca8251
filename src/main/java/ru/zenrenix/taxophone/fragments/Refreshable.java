package ru.zenrenix.taxophone.fragments;

/**
 * A page that redraws itself from the data it was given, when that data changed outside it.
 */
public interface Refreshable {
    void refresh();
}
