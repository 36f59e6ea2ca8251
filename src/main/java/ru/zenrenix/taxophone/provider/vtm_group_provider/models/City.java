package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

/**
 * A city (address group) served by the taxi service.
 */
public class City {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
