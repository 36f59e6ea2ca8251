package ru.zenrenix.taxophone.mvp.base;

/**
 * Implemented by the MVP activities. Their views call it when the top bar's back or close button
 * is tapped.
 */
public interface ActivityCallback {
    void call();
}
