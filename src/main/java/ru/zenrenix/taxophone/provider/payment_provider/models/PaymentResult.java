package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * State of a payment for an order at the payment gate. While it is created, in progress or waiting
 * for the card authorization the payment is not finished yet; held, paid and failed are its
 * outcomes. The amount is the amount charged, as the gate sends it.
 */
public class PaymentResult {

    public static final String STATUS_CREATED = "created";
    public static final String STATUS_IN_PROGRESS = "in_progress";
    public static final String STATUS_AUTH_REQUIRED = "auth_required";
    public static final String STATUS_HELD = "held";
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_FAILED = "failed";

    private String transactionId;
    private String status;
    private String amount;
    /** Kind of the card authorization: "amount" or "web_form" */
    private String authType;
    private String authUrl;

    public String getTransactionId() {
        return transactionId;
    }

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    public String getAuthType() {
        return authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public boolean isCreated() {
        return STATUS_CREATED.equals(status);
    }

    public boolean isAuthRequired() {
        return STATUS_AUTH_REQUIRED.equals(status);
    }

    public boolean isInProgress() {
        return STATUS_CREATED.equals(status) || STATUS_IN_PROGRESS.equals(status)
                || STATUS_AUTH_REQUIRED.equals(status);
    }

    public boolean isHeld() {
        return STATUS_HELD.equals(status);
    }

    public boolean isPaid() {
        return STATUS_PAID.equals(status);
    }

    public boolean isCompleted() {
        return STATUS_PAID.equals(status);
    }

    public boolean isFailed() {
        return STATUS_FAILED.equals(status);
    }
}
