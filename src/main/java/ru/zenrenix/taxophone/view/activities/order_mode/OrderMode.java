/*
 * Three constants naming order modes: new, restored or auto-search order.
 */
package ru.zenrenix.taxophone.view.activities.order_mode;

public enum OrderMode {
    CREATING_NEW_ORDER,
    RESTORING_EXISTING_ORDER,
    CREATING_AUTO_SEARCH_ORDER;
}
