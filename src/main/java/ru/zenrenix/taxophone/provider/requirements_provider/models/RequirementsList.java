package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The requirements (order options) the client can set for the order.
 */
public class RequirementsList {

    private List<Requirement> requirements = new ArrayList<>();

    public List<Requirement> getRequirements() {
        return requirements;
    }
}
