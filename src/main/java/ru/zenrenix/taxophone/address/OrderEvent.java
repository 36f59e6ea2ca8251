package ru.zenrenix.taxophone.address;

/**
 * An event of the order being put together: the address the user is to choose next. The value is the index of
 * that address in the route (-1: the arrival).
 */
public enum OrderEvent {
    SELECT_DEPARTURE(0),
    SELECT_ARRIVAL(-1);

    private final int value;

    OrderEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
