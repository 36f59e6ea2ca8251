package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Comparator;

/**
 * Orders bundles by time, the earliest first; bundles without a time go last.
 */
public class OrderBundleComparator implements Comparator<OrderBundle> {

    @Override
    public int compare(OrderBundle a, OrderBundle b) {
        if (a.getTime() == null) {
            return b.getTime() == null ? 0 : 1;
        }
        if (b.getTime() == null) {
            return -1;
        }
        return a.getTime().compareTo(b.getTime());
    }
}
