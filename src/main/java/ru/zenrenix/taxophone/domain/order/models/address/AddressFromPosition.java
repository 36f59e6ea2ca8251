package ru.zenrenix.taxophone.domain.order.models.address;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * An address known only by a position on the map, where the geocoder found no address. Its title
 * is the "by coordinates" text, so isOnlyCoordinates() holds for it.
 */
public class AddressFromPosition extends AddressBeforeCreating {

    public AddressFromPosition(MapGeoPosition position) {
        super(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        setLat(position.getLatitude());
        setLon(position.getLongitude());
        setSource("map");
    }
}
