package ru.zenrenix.taxophone.managers.contacts;

import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;

/**
 * The contacts the client can call from the order screen.
 */
public class ContactsManager {

    private static ContactsManager instance;

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    /** The operator's phone of the taxi service of the current group, or null */
    public String getServicePhone() {
        return TaxiCompanyProvider.getInstance().getPhone();
    }
}
