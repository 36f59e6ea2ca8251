package ru.zenrenix.taxophone.core.account.session;

import java.util.UUID;

/**
 * The session of the running app process. TaxophoneApplication calls init when it starts; before
 * that getCurrent returns null.
 */
public class ActiveSession {

    private static ActiveSession current;

    private final String id = UUID.randomUUID().toString();

    public static void init() {
        current = new ActiveSession();
    }

    public static ActiveSession getCurrent() {
        return current;
    }

    public String getId() {
        return id;
    }
}
