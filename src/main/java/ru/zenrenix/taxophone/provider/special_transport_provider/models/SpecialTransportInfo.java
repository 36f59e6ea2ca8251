package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A request type of special transport: the vehicles requested, the one selected, and the work
 * types the request type falls under.
 */
public class SpecialTransportInfo {

    private List<SpecialTransportItem> items = new ArrayList<>();
    private SpecialTransportItem selection;
    private List<SpecialTransportCrew> parentWorkTypes = new ArrayList<>();

    public List<SpecialTransportItem> getItems() {
        return items;
    }

    /**
     * The vehicles the client chose: those given a work window.
     */
    public List<SpecialTransportItem> getChosenItems() {
        List<SpecialTransportItem> chosen = new ArrayList<>();
        for (SpecialTransportItem item : items) {
            if (item.startDate != null) {
                chosen.add(item);
            }
        }
        return chosen;
    }

    public boolean hasSelection() {
        return selection != null;
    }

    public List<SpecialTransportCrew> getParentWorkTypes() {
        return parentWorkTypes;
    }
}
