package ru.zenrenix.taxophone.core.payment.gateway.storage;

import ru.zenrenix.taxophone.core.preferences.AppPreferences;

/**
 * The payment settings of the service, as the server's config gives them (AppPreferences, keys
 * "payment_*"). A setting the server does not give reads as off, 0 or empty, so nothing is
 * allowed that the server has not turned on; the two formats fall back to "%.2f".
 */
public class PaymentSettings {

    private static final String DEFAULT_FORMAT = "%.2f";

    private static boolean flag(String key) {
        return AppPreferences.getInstance().getBoolean(key);
    }

    private static String text(String key, String fallback) {
        String value = AppPreferences.getInstance().getString(key);
        return value != null ? value : fallback;
    }

    /** The format of a masked card number */
    public static String getCardMask() {
        return text("payment_card_mask", "");
    }

    /** The most cards a client may bind; 0 sets no limit */
    public static int getCardsLimit() {
        try {
            return AppPreferences.getInstance().getInt("payment_cards_limit");
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The format of an amount of money, with the currency, e.g. "%.2f ₽" */
    public static String getDescription() {
        return text("payment_amount_format", DEFAULT_FORMAT);
    }

    /** The format of a plain number, e.g. "%.2f"; its precision is the number of fraction digits */
    public static String getMerchantDesk() {
        return text("payment_number_format", DEFAULT_FORMAT);
    }

    /** The merchant's id at the payment gateway (Google Pay's gatewayMerchantId) */
    public static String getMerchantId() {
        return text("payment_merchant_id", "");
    }

    /** The merchant's public key for Google Pay's direct tokenization */
    public static String getMerchantKey() {
        return text("payment_merchant_key", "");
    }

    public static String getMerchantName() {
        return text("payment_merchant_name", "");
    }

    /** How a card is paid with: "webform" (the gate's page) or "application" */
    public static String getPaymentForm() {
        return text("payment_form", "");
    }

    /** The payment gateway's name as Google Pay knows it */
    public static String getPaymentGateway() {
        return text("payment_gateway", "");
    }

    public static String getPaymentType() {
        return text("payment_type", "");
    }

    public static boolean isCalcMode() {
        return flag("payment_calc_mode");
    }

    public static boolean isCardDisabled() {
        return flag("payment_card_disabled");
    }

    public static boolean isCardsEnabled() {
        return flag("payment_cards_enabled");
    }

    public static boolean isCashlessEnabled() {
        return flag("payment_cashless_enabled");
    }

    public static boolean isCashlessOnly() {
        return flag("payment_cashless_only");
    }

    public static boolean isEntityPaymentAllowed() {
        return flag("payment_entity_allowed");
    }

    public static boolean isGpayEnabled() {
        return flag("payment_google_pay_enabled");
    }

    public static boolean isPostpay() {
        return flag("payment_postpay");
    }

    public static boolean isPrepayRequired() {
        return flag("payment_prepay_required");
    }

    /** The service's payments run in test mode: a demo without saved cards, and tips by Google Pay */
    public static boolean isTestMode() {
        return flag("payment_test_mode");
    }

    public static boolean isTerminalEnabled() {
        return flag("payment_terminal_enabled");
    }
}
