/*
 * Static setters that fill FundsFillingPresenterImpl fields by type: setWallet stores the
 * AppLogger in loggingProvider, setRouter the AccountHolder in clientInfoProvider, and
 * setNavigator the Analytics in analyticsProvider.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.logging.AppLogger;

public final class PaymentOptionsInjector {

    public static void setWallet(FundsFillingPresenterImpl injectee, AppLogger value) {
        injectee.loggingProvider = value;
    }

    public static void setRouter(FundsFillingPresenterImpl injectee, AccountHolder value) {
        injectee.clientInfoProvider = value;
    }

    public static void setNavigator(FundsFillingPresenterImpl injectee, Analytics value) {
        injectee.analyticsProvider = value;
    }
}
