/*
 * Wraps the server's reply to an order-creation request in read-only fields and turns the raw
 * result string into yes/no checks. Each check compares the string with one of the nine result
 * constants. Nothing in the class assigns the fields, so they hold whatever they were given from
 * outside, or their defaults.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import android.text.TextUtils;

/**
 * The server's answer to the request to create an order: the result code, a message to show and,
 * when the client has to go on elsewhere, the id to redirect to.
 */
public class OrderForCreatingResponse {

    /**
     * These are the known values of result. Each predicate below tests exactly one of them, so a
     * result outside this set makes every predicate false.
     */
    public static final String RESULT_OK = "ok";
    public static final String RESULT_ERROR = "error";
    public static final String RESULT_RETRY = "retry";
    public static final String RESULT_DATA_ERROR = "data_error";
    public static final String RESULT_INSUFFICIENT_FUNDS = "insufficient_funds";
    public static final String RESULT_CREW_UNAVAILABLE = "crew_unavailable";
    public static final String RESULT_NO_CREWS = "no_crews";
    public static final String RESULT_BLOCKED = "blocked";
    public static final String RESULT_REDIRECT = "redirect";

    /**
     * Every check calls equals on a constant, never on this field, so a null result makes all of
     * them return false instead of throwing.
     */
    private String result;
    private String message;
    private String redirectId;
    /** Id of the order created */
    private long orderId;

    /**
     * isSuccess, isSuccessful and isCreated test the same value, so they always agree.
     */
    public boolean isSuccess() {
        return RESULT_OK.equals(result);
    }

    public boolean isSuccessful() {
        return RESULT_OK.equals(result);
    }

    public boolean isCreated() {
        return RESULT_OK.equals(result);
    }

    public boolean isError() {
        return RESULT_ERROR.equals(result);
    }

    public boolean isRetryable() {
        return RESULT_RETRY.equals(result);
    }

    public boolean isDataError() {
        return RESULT_DATA_ERROR.equals(result);
    }

    public boolean isInsufficientFunds() {
        return RESULT_INSUFFICIENT_FUNDS.equals(result);
    }

    public boolean isCrewUnavailable() {
        return RESULT_CREW_UNAVAILABLE.equals(result);
    }

    public boolean isNoCrewsAvailable() {
        return RESULT_NO_CREWS.equals(result);
    }

    public boolean isBlocked() {
        return RESULT_BLOCKED.equals(result);
    }

    public boolean isRedirectRequired() {
        return RESULT_REDIRECT.equals(result);
    }

    /**
     * This is 0 when nothing set the field.
     */
    public long getOrderId() {
        return orderId;
    }

    public String getRedirectId() {
        return redirectId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True only when the message is neither null nor of length 0; a message made only of spaces
     * still counts.
     */
    public boolean hasErrorMessage() {
        return !TextUtils.isEmpty(message);
    }
}
