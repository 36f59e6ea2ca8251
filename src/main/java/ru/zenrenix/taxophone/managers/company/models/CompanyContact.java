package ru.zenrenix.taxophone.managers.company.models;

/**
 * A contact of the taxi company.
 */
public class CompanyContact {

    private String name;
    /** Where the client sends a request about their personal data (an e-mail or postal address). */
    private String requestAddress;

    public String getName() {
        return name;
    }

    public String getRequestAddress() {
        return requestAddress;
    }
}
