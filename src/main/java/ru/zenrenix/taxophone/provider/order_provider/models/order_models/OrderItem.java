package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * An entry of the client's orders list: an order created on the server (CREATED) or the order
 * still being composed (UNCREATED).
 */
public interface OrderItem {

    enum Type {
        CREATED,
        UNCREATED
    }

    long getId();

    Type getType();
}
