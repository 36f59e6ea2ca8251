package ru.zenrenix.taxophone.core.payment.gateway.transactions;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.payment.gateway.storage.PaymentSettings;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessOrderRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayCheckRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * Google Pay payments through the service's server, for the merchant of the payment settings:
 * whether the merchant takes Google Pay (gpay_is_ready: {"ready": bool}), whether the client's
 * last Google Pay payment went through (gpay_check_status: {"paid": bool}), opening a Google Pay
 * transaction (gpay_create_transaction: {"transaction": {"id"}}) and paying with the token Google
 * Pay gave, for an order or to top up the balance (gpay_pay: {"transaction": ...}). Requests go as
 * JSON in the field "request". Every call blocks.
 */
public class GpayTransactionApi {

    private static final Gson gson = new Gson();

    private static JsonObject requestData(String method, Object request) throws IOException {
        return ZenreNixApi.getInstance().requestData(method,
                "auth_token", AuthManager.getInstance().getSavedUserId(), "request", gson.toJson(request));
    }

    // ================= Requests =================

    public static GpayCheckRequest buildReadyRequest() {
        return new GpayCheckRequest(PaymentSettings.getMerchantId());
    }

    public static GpayCheckRequest buildStatusRequest() {
        return new GpayCheckRequest(PaymentSettings.getMerchantId());
    }

    /** A transaction for the current order, with the token of Google Pay's answer for it */
    public static GpayTransactionRequest buildOrderTransactionRequest() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return new GpayTransactionRequest(PaymentSettings.getMerchantId(), order != null ? order.getId() : null,
                PaymentManager.getInstance().getOptions().getGpayToken());
    }

    /** A transaction with no order */
    public static GpayTransactionRequest buildTransactionRequest() {
        return new GpayTransactionRequest(PaymentSettings.getMerchantId(), null);
    }

    /** Pays for the order with number and id with the token Google Pay gave */
    public static CashlessOrderRequest buildOrderPaymentRequest(PaymentOptions.GpayCardInfo info, String token,
                                                                double amount, String orderNumber, long orderId) {
        return new CashlessOrderRequest(info, token, amount, orderNumber, orderId);
    }

    /** Pays with the token Google Pay gave, for no order: a top-up of the balance */
    public static CashlessOrderRequest buildPaymentRequest(PaymentOptions.GpayCardInfo info, String token, double amount) {
        return new CashlessOrderRequest(info, token, amount, null, 0);
    }

    // ================= Calls =================

    public static Boolean isReadyToPay(GpayCheckRequest request) throws IOException {
        JsonObject data = requestData("gpay_is_ready", request);
        return data.has("ready") && data.get("ready").getAsBoolean();
    }

    public static Boolean checkStatus(GpayCheckRequest request) throws IOException {
        JsonObject data = requestData("gpay_check_status", request);
        return data.has("paid") && data.get("paid").getAsBoolean();
    }

    public static GpayTransaction createTransaction(GpayTransactionRequest request) throws IOException {
        GpayTransaction transaction = gson.fromJson(requestData("gpay_create_transaction", request).get("transaction"),
                GpayTransaction.class);
        if (transaction == null) {
            throw new IOException("gpay_create_transaction: no transaction");
        }
        return transaction;
    }

    public static CashlessTransaction payOrder(CashlessOrderRequest request) throws IOException {
        return pay(request);
    }

    public static CashlessTransaction pay(CashlessOrderRequest request) throws IOException {
        CashlessTransaction transaction = gson.fromJson(requestData("gpay_pay", request).get("transaction"),
                CashlessTransaction.class);
        if (transaction == null) {
            throw new IOException("gpay_pay: no transaction");
        }
        return transaction;
    }
}
