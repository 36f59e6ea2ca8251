package ru.zenrenix.taxophone.core.payment.gateway.storage;

import ru.zenrenix.taxophone.core.preferences.AppPreferences;

/**
 * What the client may pay with and the client's amounts, as the server's config gives them
 * (AppPreferences, keys "client_payment_*"). A permission the server does not give reads as not
 * allowed, an amount as 0.
 */
public class ClientPaymentSettings {

    private static boolean flag(String key) {
        return AppPreferences.getInstance().getBoolean(key);
    }

    private static double amount(String key) {
        String value = AppPreferences.getInstance().getString(key);
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double getBaseAmount() {
        return amount("client_payment_base_amount");
    }

    /** The currency's ISO code, e.g. "RUB"; empty when not given */
    public static String getCurrency() {
        String value = AppPreferences.getInstance().getString("client_payment_currency");
        return value != null ? value : "";
    }

    /** The largest tip the client may give */
    public static double getMaxTipAmount() {
        return amount("client_payment_max_tip");
    }

    public static double getTipsPercent() {
        return amount("client_payment_tips_percent");
    }

    public static boolean isCardAllowed() {
        return flag("client_payment_card_allowed");
    }

    public static boolean isCardTipsAllowed() {
        return flag("client_payment_card_tips_allowed");
    }

    public static boolean isCashAllowed() {
        return flag("client_payment_cash_allowed");
    }

    public static boolean isCashOnly() {
        return flag("client_payment_cash_only");
    }

    public static boolean isCashlessAllowed() {
        return flag("client_payment_cashless_allowed");
    }
}
