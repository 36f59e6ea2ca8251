package ru.zenrenix.taxophone.core.payment.gateway.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the device remembers about the payments of orders (preferences "order_payments"), per
 * order id: paid at the desk (by the server's payment result), paid by card, a charge started,
 * the last unpaid status, the desk flag and the record made from the ids the server gave for the
 * order; and, for the payment in progress, the desk and card order ids, the order number, the
 * processed card, the Google Pay transaction and the ids of the clients who paid.
 */
public class OrderPaymentStorage {

    private static final String PREFERENCES = "order_payments";
    private static final String PAID = "paid_";
    private static final String CARD_PAID = "card_paid_";
    private static final String PAYING = "paying_";
    private static final String STATUS = "status_";
    private static final String DESK_FLAG = "desk_flag_";
    private static final String RECORD = "record_";
    private static final String IDS = "ids";
    private static final String DESK_ID = "desk_id";
    private static final String CARD_ORDER_ID = "card_order_id";
    private static final String ORDER_NUMBER = "order_number";
    private static final String PROCESSED_CARD = "processed_card";
    private static final String GPAY_TRANSACTION = "gpay_transaction";
    private static final String CLIENT_IDS = "client_ids";

    private static SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // ================= Per order =================

    public static boolean isPaid(long orderId) {
        return preferences().getBoolean(PAID + orderId, false);
    }

    public static void markPaid(long orderId) {
        preferences().edit().putBoolean(PAID + orderId, true).apply();
    }

    public static boolean isCardPaid(long orderId) {
        return preferences().getBoolean(CARD_PAID + orderId, false);
    }

    public static void markOrderPaid(long orderId) {
        preferences().edit().putBoolean(CARD_PAID + orderId, true).apply();
    }

    /** A charge of the order's card has started */
    public static void markOrderPaying(long orderId) {
        preferences().edit().putBoolean(PAYING + orderId, true).apply();
    }

    public static boolean isCharged(String orderId) {
        return preferences().getBoolean(PAYING + orderId, false);
    }

    /** The status of the order's finished unpaid payment */
    public static void saveStatus(long orderId, String status) {
        preferences().edit().putString(STATUS + orderId, status).apply();
    }

    public static void setDeskFlag(long orderId, boolean enabled) {
        preferences().edit().putBoolean(DESK_FLAG + orderId, enabled).apply();
    }

    /** Sets the desk flag of the order whose desk id is stored */
    public static void setDeskFlagForCurrent(boolean enabled) {
        long deskId = preferences().getLong(DESK_ID, -1);
        if (deskId != -1) {
            setDeskFlag(deskId, enabled);
        }
    }

    /** Records the ids last saved for the order */
    public static void setRecordId(long orderId) {
        preferences().edit().putString(RECORD + orderId, preferences().getString(IDS, "")).apply();
    }

    public static boolean hasRecord(long orderId) {
        return preferences().contains(RECORD + orderId);
    }

    public static String getRecord(long orderId) {
        return preferences().getString(RECORD + orderId, null);
    }

    /** Whether the order is the one whose desk id is stored */
    public static boolean isRecorded(long orderId) {
        return preferences().getLong(DESK_ID, -1) == orderId;
    }

    /** Forgets the order's payment in progress: the charge, the status, the desk flag and the record */
    public static void resetOrder(long orderId) {
        preferences().edit()
                .remove(PAYING + orderId)
                .remove(STATUS + orderId)
                .remove(DESK_FLAG + orderId)
                .remove(RECORD + orderId)
                .apply();
    }

    /** The order's payment was cancelled: it is no longer paid by card, and its payment in progress is forgotten */
    public static void cancelOrder(long orderId) {
        resetOrder(orderId);
        preferences().edit().remove(CARD_PAID + orderId).apply();
    }

    // ================= Payment in progress =================

    public static void saveIds(String ids) {
        preferences().edit().putString(IDS, ids).apply();
    }

    public static void setDeskId(long orderId) {
        preferences().edit().putLong(DESK_ID, orderId).apply();
    }

    public static void setCardOrderId(long orderId) {
        preferences().edit().putLong(CARD_ORDER_ID, orderId).apply();
    }

    public static void saveOrderId(String number) {
        preferences().edit().putString(ORDER_NUMBER, number).apply();
    }

    public static void saveProcessedCard(String cardId) {
        preferences().edit().putString(PROCESSED_CARD, cardId).apply();
    }

    public static void saveGpayTransactionJson(String json) {
        preferences().edit().putString(GPAY_TRANSACTION, json).apply();
    }

    public static void saveClientId(String clientId) {
        Set<String> ids = new HashSet<>(preferences().getStringSet(CLIENT_IDS, new HashSet<>()));
        ids.add(clientId);
        preferences().edit().putStringSet(CLIENT_IDS, ids).apply();
    }
}
