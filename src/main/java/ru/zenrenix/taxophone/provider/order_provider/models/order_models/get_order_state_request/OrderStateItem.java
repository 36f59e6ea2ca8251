package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The value of a requirement in an order. Depending on the requirement's value type it is kept as
 * a boolean (BOOL), a number (NUM, NUM_LIST, and for ENUM the index of the value) or a string
 * (STR).
 */
public class OrderStateItem {

    private int requirementId;
    private Boolean boolValue;
    private Double numValue;
    private String strValue;

    public OrderStateItem() {
    }

    /** The state of the requirement with its current value */
    public OrderStateItem(Requirement requirement) {
        this.requirementId = requirement.getRequirementId();
        Requirement.Value value = requirement.getValue();
        if (value == null || value.getValueType() == null) {
            return;
        }
        Object current = value.getCurrentValue();
        switch (value.getValueType()) {
            case BOOL:
                boolValue = current instanceof Boolean ? (Boolean) current : null;
                break;
            case NUM:
            case NUM_LIST:
                numValue = current instanceof Number ? ((Number) current).doubleValue() : null;
                break;
            case STR:
                strValue = current != null ? current.toString() : null;
                break;
            case ENUM:
                int index = value.getTypeStrListValues().indexOf(current);
                numValue = index >= 0 ? (double) index : null;
                break;
        }
    }

    public int getRequirementId() {
        return requirementId;
    }

    public boolean matchesRequirement(Requirement requirement) {
        return requirement != null && requirement.getRequirementId() == requirementId;
    }

    /** The requirement of this state among the given ones; null when there is none */
    public Requirement findRequirement(List<Requirement> requirements) {
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (matchesRequirement(requirement)) {
                    return requirement;
                }
            }
        }
        return null;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public Boolean getBooleanValue() {
        return boolValue;
    }

    public Double getNumValue() {
        return numValue;
    }

    public Double getNumberValue() {
        return numValue;
    }

    public Double getValue() {
        return numValue;
    }

    public Double getAmount() {
        return numValue;
    }

    public String getStrValue() {
        return strValue;
    }

    public String getStringValue() {
        return strValue;
    }
}
