package ru.zenrenix.taxophone.domain.address.utils;

/**
 * Where an address of the address search comes from.
 */
public class AddressSource {

    public enum Type {
        /** Google's geocoder */
        GOOGLE,
        /** Made on the device: typed text, a saved address or one already known */
        LOCAL,
        /** The taxi service's own address base, searched through its server */
        TAXI_MASTER,
        /** The 2GIS catalog */
        DOUBLE_GIS
    }
}
