package ru.zenrenix.taxophone.provider.crews_provider.models;

import java.util.List;

/**
 * Data of the crew assigned to an order that the order state brings: the latest key points of
 * the crew's route.
 */
public class CrewInfo {

    private List<KeyPoint> keyPoints;

    public List<KeyPoint> getKeyPoints() {
        return keyPoints;
    }
}
