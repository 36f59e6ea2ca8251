package ru.zenrenix.taxophone.managers.company.models;

/**
 * The taxi company of a group, with the contact that takes the clients' feedback.
 */
public class CompanyInfo {

    private CompanyContact contact;

    public CompanyContact getContact() {
        return contact;
    }
}
