package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card to be bound through the payment gate. The client opens the gate's form to enter the card,
 * and the gate returns to returnUrl when it is done.
 */
public class CardForGate extends PaymentMethod {

    private String id;
    private String title;
    private String formUrl;
    private String returnUrl;

    public CardForGate(String id, String title, String formUrl, String returnUrl) {
        this.id = id;
        this.title = title;
        this.formUrl = formUrl;
        this.returnUrl = returnUrl;
    }

    public String getId() {
        return id;
    }

    public String getFormUrl() {
        return formUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
