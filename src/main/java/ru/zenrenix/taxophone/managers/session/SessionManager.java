package ru.zenrenix.taxophone.managers.session;

import ru.zenrenix.taxophone.payment.PaymentManager;

/**
 * The session of one order, from its creation to its end.
 */
public class SessionManager {

    private static SessionManager instance;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /** Ends the session of the finished order: its payment choice and amounts are dropped */
    public void reset() {
        PaymentManager.getInstance().resetOptions();
    }
}
