package ru.zenrenix.taxophone.core.payment.gateway.transactions;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

/**
 * Card payments through the service's server. An order's payment holds an amount on the card the
 * client chose for the order and charges it when the ride ends ({"payment": PaymentResult}:
 * hold_payment, charge_payment, get_order_payment, get_card_payment, get_payment_result,
 * confirm_payment_amount).
 * Payments by a card at once, of an order, of a tip or of a top-up of the balance, are
 * transactions ({"transaction": ...}: create_cashless_payment, create_tips_payment, top_up,
 * get_transaction_status) that may wait for the client to confirm them on the bank's page and end
 * as SUCCESS or FAILED. Every call blocks.
 */
public class TransactionApi {

    private static final Gson gson = new Gson();

    private static JsonObject requestData(String method, Object... fields) throws IOException {
        return ZenreNixApi.getInstance().requestData(method, fields);
    }

    private static String token() {
        return AuthManager.getInstance().getSavedUserId();
    }

    /** The card chosen for the order */
    private static String selectedCardId() {
        return PaymentManager.getInstance().getOptions().getBindingId();
    }

    private static PaymentResult payment(JsonObject data) throws IOException {
        PaymentResult result = gson.fromJson(data.get("payment"), PaymentResult.class);
        if (result == null) {
            throw new IOException("no payment");
        }
        return result;
    }

    private static <T> T transaction(JsonObject data, Class<T> type) throws IOException {
        T transaction = gson.fromJson(data.get("transaction"), type);
        if (transaction == null) {
            throw new IOException("no transaction");
        }
        return transaction;
    }

    // ================= Order payments =================

    /** Holds the amount on the order's card */
    public static PaymentResult hold(String orderId, double amount) throws IOException {
        return hold(orderId, amount, selectedCardId());
    }

    /** Holds the amount on this card (a saved card, or the card of a Google Pay transaction) */
    public static PaymentResult hold(String orderId, double amount, String cardId) throws IOException {
        return payment(requestData("hold_payment", "auth_token", token(), "order_id", orderId,
                "amount", amount, "card_id", cardId));
    }

    /** Charges the amount held for the order */
    public static PaymentResult charge(String orderId, double amount) throws IOException {
        return payment(requestData("charge_payment", "auth_token", token(), "order_id", orderId,
                "amount", amount));
    }

    /** The latest payment of an order on the card */
    public static PaymentResult getStatus(String cardId) throws IOException {
        return payment(requestData("get_card_payment", "auth_token", token(), "card_id", cardId));
    }

    /**
     * The payment of the order; with refresh the server first brings it up to date with what the
     * bank has confirmed.
     */
    public static PaymentResult getOrderResult(Order order, boolean refresh) throws IOException {
        return payment(requestData("get_order_payment", "auth_token", token(), "order_id", order.getId(),
                "refresh", refresh));
    }

    /** The outcome of the card's transaction as an order payment */
    public static PaymentResult getResult(String cardId, String transactionId) throws IOException {
        return payment(requestData("get_payment_result", "auth_token", token(), "card_id", cardId,
                "transaction_id", transactionId));
    }

    /**
     * Answers the bank's question for the amount held on the card (authorization type "amount")
     * of the order payment with this transaction
     */
    public static PaymentResult confirmAmount(String transactionId, String amount) throws IOException {
        return payment(requestData("confirm_payment_amount", "auth_token", token(), "transaction_id", transactionId,
                "amount", amount));
    }

    /** The result once the payment has finished; an error while it is still in progress */
    public static Single<PaymentResult> isFinished(PaymentResult result) {
        if (result.isInProgress()) {
            return Single.error(new IOException("payment in progress: " + result.getStatus()));
        }
        return Single.just(result);
    }

    // ================= Transactions =================

    /** Pays for the order by its card at once */
    public static CashlessTransaction createCashless(String orderId, double amount) throws IOException {
        return transaction(requestData("create_cashless_payment", "auth_token", token(), "order_id", orderId,
                "amount", amount, "card_id", selectedCardId()), CashlessTransaction.class);
    }

    /** Tops up the client's balance from the card */
    public static CashlessTransaction topUp(String cardId, double amount) throws IOException {
        return transaction(requestData("top_up", "auth_token", token(), "card_id", cardId, "amount", amount),
                CashlessTransaction.class);
    }

    public static CashlessTransaction getCashlessStatus(String paymentId) throws IOException {
        return transaction(requestData("get_transaction_status", "auth_token", token(), "payment_id", paymentId),
                CashlessTransaction.class);
    }

    /** Gives the driver a tip from the card */
    public static TipsTransaction createTips(String cardId, double amount) throws IOException {
        return transaction(requestData("create_tips_payment", "auth_token", token(), "card_id", cardId,
                "amount", amount), TipsTransaction.class);
    }

    /** The tip transaction with this payment id, or the card's latest one */
    public static TipsTransaction getTipsStatus(String id) throws IOException {
        return transaction(requestData("get_transaction_status", "auth_token", token(), "payment_id", id),
                TipsTransaction.class);
    }
}
