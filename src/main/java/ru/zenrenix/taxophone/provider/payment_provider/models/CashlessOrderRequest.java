package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Pays with Google Pay: the card chosen in Google Pay, its encrypted token, the amount and, for an
 * order, the order number and id.
 */
public class CashlessOrderRequest {

    private PaymentOptions.GpayCardInfo cardInfo;
    private String token;
    private double amount;
    private String orderNumber;
    private long orderId;

    public CashlessOrderRequest(PaymentOptions.GpayCardInfo cardInfo, String token, double amount,
                                String orderNumber, long orderId) {
        this.cardInfo = cardInfo;
        this.token = token;
        this.amount = amount;
        this.orderNumber = orderNumber;
        this.orderId = orderId;
    }
}
