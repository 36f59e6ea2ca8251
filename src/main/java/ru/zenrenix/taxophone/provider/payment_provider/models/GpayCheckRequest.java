package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Asks the payment gate whether Google Pay can be used, or for the state of the Google Pay
 * payment of the merchant.
 */
public class GpayCheckRequest {

    private String merchantId;

    public GpayCheckRequest(String merchantId) {
        this.merchantId = merchantId;
    }
}
