package ru.zenrenix.taxophone.managers.company.models;

/**
 * A contact of the taxi company.
 */
public class CompanyContact {

    private String name;

    public String getName() {
        return name;
    }
}
