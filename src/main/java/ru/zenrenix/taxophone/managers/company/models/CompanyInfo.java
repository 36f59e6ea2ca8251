package ru.zenrenix.taxophone.managers.company.models;

/**
 * The taxi company of a group, with the contact that takes the clients' feedback and the one that
 * takes requests about personal data.
 */
public class CompanyInfo {

    private String name;
    /** The operator's phone. */
    private String phone;
    /** The page about the company. */
    private String infoUrl;
    /** The page to update the app from. */
    private String updateUrl;
    /** The tariffs of the group, as HTML. */
    private String tariffs;
    private CompanyContact contact;
    private CompanyContact personalData;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getTariffs() {
        return tariffs;
    }

    public CompanyContact getContact() {
        return contact;
    }

    public CompanyContact getPersonalData() {
        return personalData;
    }
}
