package ru.zenrenix.taxophone.core.payment.gateway.transactions;

import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.payment.gateway.storage.PaymentSettings;

/**
 * Numbers of the payments as text, in the app's language.
 */
public class PaymentFormatter {

    /** The amount in the number format of the payment settings, e.g. 12.5 as "12,50" in Russian */
    public static String formatAmount(double amount) {
        return String.format(LocaleManager.getInstance().getLocale(), PaymentSettings.getMerchantDesk(), amount);
    }

    /** The first whole number in the text, e.g. 2 for "%.2f"; 0 when there is none */
    public static int parseNumber(String text) {
        if (text == null) {
            return 0;
        }
        int start = -1;
        for (int i = 0; i < text.length(); i++) {
            boolean digit = Character.isDigit(text.charAt(i));
            if (digit && start < 0) {
                start = i;
            } else if (!digit && start >= 0) {
                return Integer.parseInt(text.substring(start, i));
            }
        }
        return start >= 0 ? Integer.parseInt(text.substring(start)) : 0;
    }
}
