package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The special transport request being composed: the attributes (requirements) of the work and
 * whether extra options are offered for it.
 */
public class SpecialTransportRequest {

    private List<Requirement> attrs = new ArrayList<>();
    private boolean extraOptions;

    public List<Requirement> getAttrs() {
        return attrs;
    }

    public boolean hasExtraOptions() {
        return extraOptions;
    }
}
