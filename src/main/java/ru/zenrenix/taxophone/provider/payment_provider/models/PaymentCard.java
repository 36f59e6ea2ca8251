package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A bank card saved for the client. The id is the card's binding id at the payment gate; the card id
 * is the gate's number of the card, by which the balance is topped up.
 */
public class PaymentCard extends PaymentMethod {

    private String id;
    private String cardId;
    private String name;
    private String title;
    /** Payment system of the card: "visa", "mastercard", ... */
    private String paymentSystem;

    public String getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisa() {
        return "visa".equalsIgnoreCase(paymentSystem);
    }

    public boolean isMasterCard() {
        return "mastercard".equalsIgnoreCase(paymentSystem);
    }

    public boolean isMastercard() {
        return isMasterCard();
    }
}
