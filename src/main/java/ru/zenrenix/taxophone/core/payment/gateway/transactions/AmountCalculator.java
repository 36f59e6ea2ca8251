package ru.zenrenix.taxophone.core.payment.gateway.transactions;

import ru.zenrenix.taxophone.core.payment.gateway.storage.ClientPaymentSettings;

/**
 * Checks the amounts of a payment before they are taken: the tip, the fee, the other extra and the
 * total. None may be negative, and in strict mode the tip may not be more than the largest tip the
 * client may give.
 */
public class AmountCalculator {

    public static void calculate(double tips, double fee, double extra, double total, boolean strict) {
        if (tips < 0 || fee < 0 || extra < 0 || total < 0) {
            throw new IllegalArgumentException("negative amount");
        }
        if (strict && tips > ClientPaymentSettings.getMaxTipAmount()) {
            throw new IllegalArgumentException("tip over the limit " + ClientPaymentSettings.getMaxTipAmount());
        }
    }
}
