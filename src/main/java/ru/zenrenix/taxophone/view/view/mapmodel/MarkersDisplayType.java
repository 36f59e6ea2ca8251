package ru.zenrenix.taxophone.view.view.mapmodel;

/**
 * Which set of markers the map shows.
 */
public enum MarkersDisplayType {
    MAIN_SCREEN_CREWS,
    PRE_SCREEN_CREWS,                                   // показываем маркеры в "пред-экране"
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,             // показываем адрес подачи и найденные экипажи рядом с ним
    RIPPLE_ANIMATION,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    /**
     * Used by the create-order map presenter.
     */
    WORK_ADDRESS_WITH_ASSIGNED_TECH,                    // показываем маркер с адресом работы, трекинговый маркер назначенного тех-а
    SPECIAL_TRANSPORT_HISTORY,
    ORDERS_HISTORY,
    ORDERS_HISTORY_DETAIL,
    CHAT,
    ORDER_EDIT,
    DRIVER_LOCATION
}
