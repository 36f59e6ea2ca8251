package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * The preliminary calculation of the order being composed: the cost for each crew type and the
 * route the cost is counted along.
 */
public class OrderPreliminaryInfo {

    /** Whether the tariff in force is the usual one, raised (high demand) or lowered */
    public enum TariffKind {
        NORMAL,
        INCREASED,
        REDUCED
    }

    /** The cost for one crew type; 0 when there is none */
    public static class Cost {

        private Integer crewTypeId;
        private double cost;
        private TariffKind tariffKind = TariffKind.NORMAL;

        public double getCost() {
            return cost;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }
    }

    private List<Cost> costs = new ArrayList<>();
    private MapGeoPosition[] track;

    public MapGeoPosition[] getTrack() {
        return track;
    }

    /** The cost for the crew type; an empty cost when it has none */
    public Cost getCost(CrewType crewType) {
        if (crewType != null && costs != null) {
            for (Cost cost : costs) {
                if (cost != null && cost.crewTypeId != null && cost.crewTypeId.equals(crewType.getId())) {
                    return cost;
                }
            }
        }
        return new Cost();
    }

    public Cost getCostFor(CrewType crewType) {
        return getCost(crewType);
    }

    public Cost getCrewTypeCost(CrewType crewType) {
        return getCost(crewType);
    }

    public Cost getInfoForCrewType(CrewType crewType) {
        return getCost(crewType);
    }
}
