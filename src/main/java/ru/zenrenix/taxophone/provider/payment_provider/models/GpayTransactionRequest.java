package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Opens a Google Pay transaction at the payment gate, for an order when orderId is set.
 */
public class GpayTransactionRequest {

    private String merchantId;
    private Long orderId;

    public GpayTransactionRequest(String merchantId, Long orderId) {
        this.merchantId = merchantId;
        this.orderId = orderId;
    }
}
