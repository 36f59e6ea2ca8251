package ru.zenrenix.taxophone.managers.company;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.managers.company.models.CompanyInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;

/**
 * The taxi company of each group, as the server gives it (get_company_info, data: a CompanyInfo).
 * A group's company is loaded with the group's config; before that the getters give null.
 */
public class TaxiCompanyProvider {
    private static TaxiCompanyProvider instance;

    /** The companies loaded, by group id. */
    private final Map<String, CompanyInfo> companies = new ConcurrentHashMap<>();

    private TaxiCompanyProvider() {
    }

    public static synchronized TaxiCompanyProvider getInstance() {
        if (instance == null) {
            instance = new TaxiCompanyProvider();
        }
        return instance;
    }

    /** Loads the company of the group with this id (blocks). */
    public void loadCompany(String groupId) throws IOException {
        JsonObject data = ZenreNixApi.getInstance().requestData("get_company_info",
                "group_id", groupId);
        companies.put(groupId, new Gson().fromJson(data, CompanyInfo.class));
    }

    /** The company of the group, or null when it is not loaded. */
    public CompanyInfo getCompanyInfo(VtmGroup group) {
        return group == null ? null : companies.get(group.getId());
    }

    public CompanyInfo getCompanyFor(VtmGroup group) {
        return getCompanyInfo(group);
    }

    private CompanyInfo getCurrentCompany() {
        return getCompanyInfo(VtmGroupProvider.getInstance().getCurrentGroup());
    }

    /** The name of the current group's company, or null. */
    public String getCompanyName() {
        CompanyInfo company = getCurrentCompany();
        return company != null ? company.getName() : null;
    }

    /** The operator's phone of the current group's company, or null. */
    public String getPhone() {
        CompanyInfo company = getCurrentCompany();
        return company != null ? company.getPhone() : null;
    }

    public String getCallNumber() {
        return getPhone();
    }

    public String getOperatorPhone() {
        return getPhone();
    }

    public String getInfoUrl() {
        CompanyInfo company = getCurrentCompany();
        return company != null ? company.getInfoUrl() : null;
    }

    public String getUpdateUrl() {
        CompanyInfo company = getCurrentCompany();
        return company != null ? company.getUpdateUrl() : null;
    }

    /** The tariffs (HTML) of the group with this id, or null. */
    public String getTariffs(String groupId) {
        CompanyInfo company = groupId == null ? null : companies.get(groupId);
        return company != null ? company.getTariffs() : null;
    }

    public String getTariffsInfo(VtmGroup group) {
        return group == null ? null : getTariffs(group.getId());
    }
}
