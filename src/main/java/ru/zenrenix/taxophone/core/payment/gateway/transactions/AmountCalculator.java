package ru.zenrenix.taxophone.core.payment.gateway.transactions;

/**
 * The split of a finished order's cost: the bonuses, the deposit and the corporate account pay
 * their parts, and the rest is the amount to pay by the chosen way (the card's part when that way
 * is a card or Google Pay). PaymentManager keeps the parts in PaymentOptions.
 */
public class AmountCalculator {

    /**
     * Checks the parts of a payment before they are taken: none may be negative, and in strict
     * mode the parts together may not be more than the total.
     */
    public static void calculate(double bonus, double deposit, double corporate, double total, boolean strict) {
        if (bonus < 0 || deposit < 0 || corporate < 0 || total < 0) {
            throw new IllegalArgumentException("negative amount");
        }
        if (strict && round(bonus + deposit + corporate) > round(total)) {
            throw new IllegalArgumentException("the parts are more than the total " + total);
        }
    }

    /** What is left of the total once the parts are taken off, never below 0, in whole cents */
    public static double amountToPay(double total, double bonus, double deposit, double corporate) {
        return Math.max(0, round(total - bonus - deposit - corporate));
    }

    /** The card's part: the amount to pay when it is paid online (card or Google Pay), else 0 */
    public static double cardAmount(double amountToPay, boolean online) {
        return online ? amountToPay : 0;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
