package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A request of the payment gate to authorize the card: type "amount" asks for the amount held on
 * the card, type "web_form" for the confirmation on the page at url.
 */
public class PaymentAuthorization {

    private String type;
    private String url;
    private boolean required;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRequired() {
        return required;
    }
}
