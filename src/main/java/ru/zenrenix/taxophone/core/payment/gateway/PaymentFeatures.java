package ru.zenrenix.taxophone.core.payment.gateway;

import ru.zenrenix.taxophone.core.preferences.AppPreferences;

/**
 * The payment features the server's config turns on (AppPreferences, keys "payment_feature_*");
 * a feature it does not give is off.
 */
public class PaymentFeatures {

    private static boolean flag(String key) {
        return AppPreferences.getInstance().getBoolean(key);
    }

    /** Paying by card once the driver has calculated the cost */
    public static boolean isCalcPaymentEnabled() {
        return flag("payment_feature_calc");
    }

    public static boolean isFastCheckoutEnabled() {
        return flag("payment_feature_fast_checkout");
    }

    public static boolean isPostpaymentEnabled() {
        return flag("payment_feature_postpayment");
    }

    public static boolean isPrepaymentEnabled() {
        return flag("payment_feature_prepayment");
    }

    public static boolean isTerminalPaymentEnabled() {
        return flag("payment_feature_terminal");
    }
}
