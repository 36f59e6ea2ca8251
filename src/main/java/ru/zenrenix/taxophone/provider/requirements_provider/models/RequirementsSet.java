package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The requirements of the taxi service as loaded for the current group.
 */
public class RequirementsSet {

    private List<Requirement> requirements = new ArrayList<>();
}
