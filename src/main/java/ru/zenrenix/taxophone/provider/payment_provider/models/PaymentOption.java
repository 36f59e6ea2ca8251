package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A result of the add-card request: either a card to bind through the payment gate
 * (CardForGate) or a payment method that is already usable.
 */
public interface PaymentOption {
}
