/*
 * Stores per-order flags and sets of order ids in AppConfig. The three id sets are string sets,
 * updated by copying, changing the copy and writing the whole set back. Per-order flag keys join a
 * prefix, the order id, and either a caller-given key or the current crew group id. For example,
 * the prefix i_am_coming_status, order "42" and group "7" give i_am_coming_status427. Methods that
 * use the group id refresh it through isDriverIdPresent, and they do nothing, or return false,
 * when it is empty.
 */
package ru.zenrenix.taxophone.order_sync.settings;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.core.config.AppConfig;

public class OrderPreferences {

    /**
     * Written by isDriverIdPresent on every check. Every method that builds a key from it runs that
     * check first, so it holds the current group id.
     */
    private static String crewGroupId;

    // ── Добавление в наборы ─────────────────────────────────────────────────

    public static void addNeedToShowCompletionOrderId(long orderId) {
        // The update works on a new HashSet so the set returned by getStringSet is not modified in
        // place. Adding an id that is already present writes back the same contents.
        Set<String> set = new HashSet<>(getNeedToShowCompletionOrderIds());
        set.add(String.valueOf(orderId));
        AppConfig.putStringSet("need_to_show_completion_order_ids", set);
    }

    public static void addFinishedOrderId(long orderId) {
        // Zero and negative ids are ignored here; the other two sets accept any id.
        if (orderId > 0) {
            Set<String> set = new HashSet<>(getFinishedOrderIds());
            set.add(String.valueOf(orderId));
            AppConfig.putStringSet("finished_orders", set);
        }
    }

    public static void addUntrackedOrderId(long orderId) {
        Set<String> set = new HashSet<>(getUntrackedOrderIds());
        set.add(String.valueOf(orderId));
        AppConfig.putStringSet("untracked_order_ids", set);
    }

    // ── Приватный хелпер ───────────────────────────────────────────────────

    private static boolean isDriverIdPresent() {
        // Callers that check orderId first reach this only when orderId is non-empty, because &&
        // short-circuits. An empty orderId therefore leaves the field as it was.
        crewGroupId = VtmGroupProvider.getInstance().getCrewGroupId();
        return !TextUtils.isEmpty(crewGroupId);
    }

    public static void clearFinishedOrders() {
        AppConfig.remove("finished_orders");
    }

    /**
     * These keys use the caller's key rather than the crew group id, so no group check is made.
     */
    public static void clearHoldSuccessMsgShown(String orderId, String key) {
        AppConfig.remove("hold_success_msg_shown" + orderId + key);
    }

    public static void clearOrderCreatedFromDialog(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isDriverIdPresent()) {
            AppConfig.remove("order_created_from_dialog" + orderId + crewGroupId);
        }
    }

    public static void removeNeedToShowCompletionOrderId(long orderId) {
        Set<String> set = new HashSet<>(getNeedToShowCompletionOrderIds());
        set.remove(String.valueOf(orderId));
        AppConfig.putStringSet("need_to_show_completion_order_ids", set);
    }

    public static void removeUntrackedOrderId(long orderId) {
        Set<String> set = new HashSet<>(getUntrackedOrderIds());
        set.remove(String.valueOf(orderId));
        AppConfig.putStringSet("untracked_order_ids", set);
    }

    public static Set<String> getFinishedOrderIds() {
        return AppConfig.getStringSet("finished_orders");
    }

    public static boolean isIAmComingStatus(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isDriverIdPresent()) {
            return AppConfig.getBoolean("i_am_coming_status" + orderId + crewGroupId, false);
        }
        return false;
    }

    public static Set<String> getNeedToShowCompletionOrderIds() {
        return AppConfig.getStringSet("need_to_show_completion_order_ids");
    }

    /**
     * Reads with the caller's key and defaults to 0.0, while setOrderTip and clearOrderTip build
     * their key from the crew group id.
     */
    public static double getOrderTip(String orderId, String key) {
        return AppConfig.getDouble("order_tip" + orderId + key, 0.0);
    }

    public static Set<String> getUntrackedOrderIds() {
        return AppConfig.getStringSet("untracked_order_ids");
    }

    public static boolean isHoldSuccessMsgShown(String orderId, String key) {
        return AppConfig.getBoolean("hold_success_msg_shown" + orderId + key, false);
    }

    public static boolean isOrderCreatedFromDialog(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isDriverIdPresent()) {
            String dialogOrderId = AppConfig.getString("order_created_from_dialog" + orderId + crewGroupId);
            if (!TextUtils.isEmpty(dialogOrderId)) {
                // The stored value is the order id itself, compared without regard to case.
                return dialogOrderId.equalsIgnoreCase(orderId);
            }
        }
        return false;
    }

    public static boolean isPenaltyMsgShown(String orderId, String key) {
        return AppConfig.getBoolean("penalty_msg_shown" + orderId + key, false);
    }

    public static void clearIAmComingStatus(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isDriverIdPresent()) {
            AppConfig.remove("i_am_coming_status" + orderId + crewGroupId);
        }
    }

    public static void clearOrderTip(String orderId) {
        // Only the group id is checked here, so an empty orderId still builds a key.
        if (isDriverIdPresent()) {
            AppConfig.remove("order_tip" + orderId + crewGroupId);
        }
    }

    public static void setOrderTip(String orderId, double orderTip) {
        if (isDriverIdPresent()) {
            // The tip is narrowed to float before storing, so it keeps only float precision.
            AppConfig.putFloat("order_tip" + orderId + crewGroupId, (float) orderTip);
        }
    }

    public static void setHoldSuccessMsgShown(String orderId, String key) {
        AppConfig.putBoolean("hold_success_msg_shown" + orderId + key, true);
    }

    public static void setIAmComingStatus(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isDriverIdPresent()) {
            AppConfig.putBoolean("i_am_coming_status" + orderId + crewGroupId, true);
        }
    }

    public static void setOrderCreatedFromDialog(String orderId) {
        if (!TextUtils.isEmpty(orderId) && isDriverIdPresent()) {
            AppConfig.putString("order_created_from_dialog" + orderId + crewGroupId, orderId);
        }
    }

    public static void setPenaltyMsgShown(String orderId, String key) {
        AppConfig.putBoolean("penalty_msg_shown" + orderId + key, true);
    }
}
