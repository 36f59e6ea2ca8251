package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment method offered to the client: a saved card (PaymentCard) or a card still to be bound
 * through the payment gate (CardForGate).
 */
public class PaymentMethod implements PaymentOption {
}
