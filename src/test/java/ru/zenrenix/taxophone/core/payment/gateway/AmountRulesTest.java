package ru.zenrenix.taxophone.core.payment.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.core.payment.gateway.transactions.AmountCalculator;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/** The split of a finished order's cost between bonuses, deposit, corporate account and the way the client pays. */
@RunWith(RobolectricTestRunner.class)
public class AmountRulesTest {

    private static Throwable failureOf(Runnable check) {
        try {
            check.run();
            return null;
        } catch (IllegalArgumentException e) {
            return e;
        }
    }

    @Test
    public void theRestOfTheCostIsToPay() {
        assertEquals(380, AmountCalculator.amountToPay(500, 120, 0, 0), 0);
        assertEquals(30.5, AmountCalculator.amountToPay(250.75, 100.25, 70, 50), 0);
        // bonuses worth more than the ride leave nothing to pay, never less than nothing
        assertEquals(0, AmountCalculator.amountToPay(300, 400, 0, 0), 0);
        assertEquals(380, AmountCalculator.cardAmount(380, true), 0);
        assertEquals(0, AmountCalculator.cardAmount(380, false), 0);

        assertNotNull("a negative part", failureOf(() -> AmountCalculator.calculate(-1, 0, 0, 500, false)));
        assertNotNull("a negative total", failureOf(() -> AmountCalculator.calculate(0, 0, 0, -500, false)));
        assertNotNull("strict: the parts are more than the total", failureOf(() -> AmountCalculator.calculate(300, 150, 100, 500, true)));
        assertEquals(null, failureOf(() -> AmountCalculator.calculate(300, 150, 100, 500, false)));
        assertEquals(null, failureOf(() -> AmountCalculator.calculate(300, 100, 100, 500, true)));
    }

    @Test
    public void aBonusSplitLeavesTheRestToTheCard() {
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions options = manager.getPaymentOptions();
        options.selectCard("1a2b3c4d-0000-4000-8000-123456789abc");

        manager.distributePayment(120, 0, 0, 500, false).blockingAwait();
        assertTrue(options.isBonusPayment());
        assertEquals(120, options.getBonusAmount(), 0);
        assertEquals(500, options.getTotalCost(), 0);
        assertEquals(380, options.getAmountToPay(), 0);
        assertEquals(380, options.getCardAmount(), 0);
        // the amounts as they stand pass the strict check when the ride is paid
        manager.completePayment(true).blockingAwait();

        // paid in cash, nothing goes to a card; without bonuses the whole cost is to pay
        options.selectCash();
        manager.distributePayment(0, 100, 0, 500, false).blockingAwait();
        assertFalse(options.isBonusPayment());
        assertEquals(400, options.getAmountToPay(), 0);
        assertEquals(0, options.getCardAmount(), 0);

        // a split worth more than the ride is refused and leaves the amounts as they were
        Throwable refused = manager.distributePayment(400, 200, 0, 500, true).blockingGet();
        assertNotNull(refused);
        assertEquals(400, options.getAmountToPay(), 0);
    }
}
