package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Opens a Google Pay transaction at the payment gate, for an order when orderId is set.
 */
public class GpayTransactionRequest {

    private String merchantId;
    private Long orderId;
    /** Google Pay's token that pays for the order: the gate keeps it as the transaction's card */
    private String token;

    public GpayTransactionRequest(String merchantId, Long orderId) {
        this.merchantId = merchantId;
        this.orderId = orderId;
    }

    public GpayTransactionRequest(String merchantId, Long orderId, String token) {
        this(merchantId, orderId);
        this.token = token;
    }
}
