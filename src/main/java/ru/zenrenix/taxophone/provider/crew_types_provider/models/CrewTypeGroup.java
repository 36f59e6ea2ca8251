package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The crew types of the current group, as loaded at the given time:
 * {"timestamp": ..., "data": {"crew_groups": [...]}}, the form CrewTypesSerializer writes.
 */
public class CrewTypeGroup {

    private static class Data {
        @SerializedName("crew_groups")
        private List<CrewType> crewGroups = new ArrayList<>();
    }

    private long timestamp;
    private Data data = new Data();

    public long getTimestamp() {
        return timestamp;
    }

    public List<CrewType> getCrewTypes() {
        return data.crewGroups;
    }
}
