package ru.zenrenix.taxophone.provider.orders_history_provider.models;

/**
 * Details of an order of the history, loaded apart from the history list: the car that served it
 * and the id of the special requirement of the order.
 */
public class OrderHistoryDetails {

    private String carInfo;
    private int specialRequirementId;

    public String getCarInfo() {
        return carInfo;
    }

    public int getSpecialRequirementId() {
        return specialRequirementId;
    }
}
