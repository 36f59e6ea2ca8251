package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A Google Pay transaction opened at the payment gate for the order being created. EMPTY_TRAN
 * stands for "no transaction" where Google Pay is not used.
 */
public class GpayTransaction {

    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    private String id;

    /** The id the payment gate gave the transaction, which stands for the Google Pay card */
    public String getCardId() {
        return id;
    }
}
