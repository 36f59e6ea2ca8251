package ru.zenrenix.taxophone.provider.requirements_provider.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A requirement (order option) of the taxi service, such as a child seat, a number of seats or a
 * tip. Its value has a type and a current value, which starts at the default value. Accelerations
 * are requirements that raise the price of a waiting order. Two requirements are the same when
 * their ids are equal.
 */
public class Requirement {

    public enum ValueType {
        BOOL,
        NUM,
        NUM_LIST,
        STR,
        ENUM
    }

    /** One value of an ENUM requirement: the value (first) and its title (second) */
    public static class EnumValue {
        public final String first;
        public final String second;

        public EnumValue(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * The value of a requirement. A NUM value is bounded by typeNumMinValue and typeNumMaxValue,
     * changes in steps of typeNumIncrement and has typeNumFracLen decimals (none for a whole
     * number).
     */
    public static class Value {

        private ValueType valueType;
        private Object defaultValue;
        private Object currentValue;
        private double typeNumMinValue;
        private double typeNumMaxValue;
        private double typeNumIncrement;
        private int typeNumFracLen;
        private boolean negativeValuesAllowed;
        /** Whether the requirement is shown among the attributes of a special transport request */
        private boolean needToShowAttr;
        private List<Double> typeNumListValues;
        private List<EnumValue> typeEnumValues;

        public Value() {
        }

        public Value(Value value) {
            this.valueType = value.valueType;
            this.defaultValue = value.defaultValue;
            this.currentValue = value.currentValue;
            this.typeNumMinValue = value.typeNumMinValue;
            this.typeNumMaxValue = value.typeNumMaxValue;
            this.typeNumIncrement = value.typeNumIncrement;
            this.typeNumFracLen = value.typeNumFracLen;
            this.negativeValuesAllowed = value.negativeValuesAllowed;
            this.needToShowAttr = value.needToShowAttr;
            this.typeNumListValues = value.typeNumListValues;
            this.typeEnumValues = value.typeEnumValues;
        }

        public ValueType getValueType() {
            return valueType;
        }

        /** The current value; the default one until a value is set */
        public Object getCurrentValue() {
            return currentValue != null ? currentValue : defaultValue;
        }

        public void setCurrentValue(Object currentValue) {
            this.currentValue = currentValue;
        }

        void restoreDefault() {
            currentValue = defaultValue;
        }

        /** Numbers are compared by their value, so 2 and 2.0 are the same */
        public boolean isValueChanged() {
            Object value = getCurrentValue();
            if (value instanceof Number && defaultValue instanceof Number) {
                return ((Number) value).doubleValue() != ((Number) defaultValue).doubleValue();
            }
            return value != null ? !value.equals(defaultValue) : defaultValue != null;
        }

        public boolean getBooleanValue() {
            return Boolean.TRUE.equals(getCurrentValue());
        }

        public boolean isNeedToShowAttr() {
            return needToShowAttr;
        }

        public boolean isDecimalValue() {
            return valueType == ValueType.NUM && typeNumFracLen > 0;
        }

        public double getDecimalValue() {
            Object value = getCurrentValue();
            return value instanceof Number ? ((Number) value).doubleValue() : 0;
        }

        public long getNumberValue() {
            Object value = getCurrentValue();
            return value instanceof Number ? ((Number) value).longValue() : 0;
        }

        public double getTypeNumMinValue() {
            return typeNumMinValue;
        }

        public double getTypeNumMaxValue() {
            return typeNumMaxValue;
        }

        public double getTypeNumIncrement() {
            return typeNumIncrement;
        }

        public int getTypeNumFracLen() {
            return typeNumFracLen;
        }

        public boolean negativeValuesAllowed() {
            return negativeValuesAllowed;
        }

        public List<Double> getTypeNumListValues() {
            return typeNumListValues;
        }

        public List<EnumValue> getTypeEnumValues() {
            return typeEnumValues;
        }

        /** The values of an ENUM requirement, in the order of typeEnumValues */
        public List<String> getTypeStrListValues() {
            List<String> values = new ArrayList<>();
            if (typeEnumValues != null) {
                for (EnumValue enumValue : typeEnumValues) {
                    values.add(enumValue.first);
                }
            }
            return values;
        }
    }

    private int requirementId;
    private String name;
    private boolean acceleration;
    /** The tip to the driver, set when the order is finished */
    private boolean tips;
    private List<Integer> crewGroups;
    private Value value;

    public Requirement() {
    }

    public Requirement(Requirement requirement) {
        this.requirementId = requirement.requirementId;
        this.name = requirement.name;
        this.acceleration = requirement.acceleration;
        this.tips = requirement.tips;
        this.crewGroups = requirement.crewGroups;
        this.value = requirement.value != null ? new Value(requirement.value) : null;
    }

    public int getRequirementId() {
        return requirementId;
    }

    public String getName() {
        return name;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    public boolean isTips() {
        return tips;
    }

    /** The crew types the requirement is offered for */
    public List<Integer> getCrewGroups() {
        return crewGroups;
    }

    public Value getValue() {
        return value;
    }

    public void restoreDefault() {
        if (value != null) {
            value.restoreDefault();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Requirement)) return false;
        return requirementId == ((Requirement) o).requirementId;
    }

    @Override
    public int hashCode() {
        return requirementId;
    }
}
