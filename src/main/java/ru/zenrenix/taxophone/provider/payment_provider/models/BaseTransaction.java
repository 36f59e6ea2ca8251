package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment transaction at the payment gate. A transaction waiting for confirmation carries the
 * confirmation type and the path of the page where the client confirms it.
 */
public abstract class BaseTransaction {

    public enum Status {
        PENDING,
        WAITING_CONFIRM,
        SUCCESS,
        FAILED,
        CANCELLED,
        UNKNOWN
    }

    private String paymentId;
    private Status status;
    private String confirmation;
    private String confirmationPath;

    public String getPaymentId() {
        return paymentId;
    }

    public Status getStatus() {
        return status;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
