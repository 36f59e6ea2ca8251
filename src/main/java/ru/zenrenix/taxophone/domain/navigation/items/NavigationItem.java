package ru.zenrenix.taxophone.domain.navigation.items;

import java.util.Date;

/**
 * A point shown on the map with the crews: the place of a road event (see RoadEvent), with the
 * time of its last change in milliseconds (updateTimestamp) and the time it is in force, from
 * startTime to endTime on the server's clock (endTime null: with no end).
 */
public class NavigationItem {

    private long id;
    private long updateTimestamp;
    private double latitude;
    private double longitude;
    private Date startTime;
    private Date endTime;

    public long getId() {
        return id;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
