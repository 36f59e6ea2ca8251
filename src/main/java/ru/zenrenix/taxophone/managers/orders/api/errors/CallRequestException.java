package ru.zenrenix.taxophone.managers.orders.api.errors;

/**
 * The server did not take the client's request to be called back about the order.
 */
public class CallRequestException extends Exception {

    public CallRequestException(String message) {
        super(message);
    }
}
