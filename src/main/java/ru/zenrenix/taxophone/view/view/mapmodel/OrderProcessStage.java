/*
 * Three order-handling stages: crew selection, state updates and auto search.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

public enum OrderProcessStage {
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE,
    ORDER_AUTO_SEARCH
}
