package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

/**
 * A group of the taxi service (a taxi company of a city) the client orders from. The id is the
 * group's key, which also keys the group's news.
 */
public class VtmGroup {

    private String id;
    private String name;
    /** The name of the city the group serves. */
    private String city;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }
}
