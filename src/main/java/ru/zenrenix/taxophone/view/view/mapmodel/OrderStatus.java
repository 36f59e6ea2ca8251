package ru.zenrenix.taxophone.view.view.mapmodel;

/**
 * Stages of an order's lifecycle as seen by the client.
 */
public enum OrderStatus {

    NEW,
    AUTO_SEARCH,
    AUTO_SEARCH_FOR_EXISTING_ORDER,              // сейчас ищем экипаж для заказа, стейт которого уже существует
    AUTO_SEARCH_CANCELED,                        // отменили авто поиск
    CHECKING_CREW_AVAILABILITY,
    /**
     * Availability check for an order whose state already exists, alongside
     * AUTO_SEARCH_FOR_EXISTING_ORDER.
     */
    CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER,
    CREW_UNAVAILABLE,                            // пришел статус нет свободных экипажей
    CREW_AVAILABLE,                              // есть свободные экипажи
    CREW_AVAILABLE_AND_ASSIGNED,                 // мы назначили свободный экипаж
    CHECKING_CREW_AVAILABILITY_CANCELED,          // отказались ждать, пока появится свободный экипаж
    AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS,  // назнченный свободный экипаж начал движение к адресу подачи клиента
    CREW_ARRIVED_TO_DEPARTURE_ADDRESS,           // назначенный экипаж приехал к пассажиру
    CREW_IS_ON_THE_WAY,                          // в пути к адресу назначения
    ORDER_CALCULATION_COMPLETED,
    PAY_TYPE_DEFINED,
    TRIP_COMPLETED,                              // завершение поездки
    ORDER_ABORTED,
    ORDER_CANCELED,

    RESTORE_EXISTING_ORDER,                      // восстановдление существующего заказа

    /**
     * Constants after RESTORE_EXISTING_ORDER come after it in ordinal order.
     */
    IN_QUEUE,
    ORDER_STATE_WAITING_HOLD,
    MOVING_TO_SOURCE_ADDRESS
}
