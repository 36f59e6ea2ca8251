package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/**
 * A ready-made remark about the ride that the client can pick when rating it, given by the string
 * resource of its text. Two items are the same remark when their texts are.
 */
public class OrderFeedbackItem {

    private int textRes;
    private boolean selected;

    public OrderFeedbackItem(int textRes) {
        this.textRes = textRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderFeedbackItem)) return false;
        return textRes == ((OrderFeedbackItem) o).textRes;
    }

    @Override
    public int hashCode() {
        return textRes;
    }
}
