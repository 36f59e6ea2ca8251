package ru.zenrenix.taxophone.core.analytics.screens;

/**
 * The screens whose views are reported to Analytics.
 */
public enum Screens {
    AUTH,
    BUNDLES_HISTORY,
    BUNDLES_STATUS,
    FAVORITE_ADDRESSES,
    FUNDS_FILLING,
    ORDERS_HISTORY,
    ORDERS_LIST,
    ORDER_FINISH,
    SELECT_CREW,
    SETTINGS,
    SHARING,
    TARIFFS
}
