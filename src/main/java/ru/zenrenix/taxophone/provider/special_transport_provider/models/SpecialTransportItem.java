package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Date;

/**
 * A vehicle of the special transport request: its work type and the time window of the work.
 */
public class SpecialTransportItem {

    public SpecialTransportCrew transportType;
    public Date startDate;
    public Date finishDate;
}
