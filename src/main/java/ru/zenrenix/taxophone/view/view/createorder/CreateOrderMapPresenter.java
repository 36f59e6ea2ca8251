/*
 * Sets up the map for the create-order screen. applyMapSettings, an override of NewsDisplayMode's
 * hook, does nothing when no map view is attached. Otherwise it gives the view the listener,
 * coordinate correction, no address selection by moving, work-address-with-tech markers, an
 * initial position and the CREATE_ORDER display type, and then marks the map loaded. The initial
 * position comes from buildInitialPosition, which reads the special-transport order bundle held by
 * AppSettings.
 */
package ru.zenrenix.taxophone.view.view.createorder;

import java.util.List;

import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkersDisplayType;

public class CreateOrderMapPresenter extends NewsDisplayMode {
    @Override
    protected void applyMapSettings(BaseMapView.MapListener mapListener) {
        if(
            this.mapView == null
        ) {
            return;
        }
        this.mapView.setListener(mapListener);
        this.mapView.setShouldUseCoordinatesCorrection(true);
        this.mapView.setAddressTypeToSelectByMoving(AddressSelectionType.NONE);
        this.mapView.setMarkersDisplayingType(MarkersDisplayType.WORK_ADDRESS_WITH_ASSIGNED_TECH);
        this.mapView.setMapInitialPosition(this.buildInitialPosition());
        this.mapView.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
        // Called only after every setting above has been applied to the view.
        this.mapView.markMapLoaded();
    }

    // начальная позиция карты - первый адрес спецзаказа, иначе позиция по умолчанию
    private MapGeoPosition buildInitialPosition() {
        // Each missing link falls back to getDefaultMapPosition: no bundle, a null or empty
        // address list, or a null first entry. Addresses after the first are never consulted.
        OrderBundle specialOrderBundle = AppSettings.getInstance().getSpecialTransportOrderBundle();
        if(
            specialOrderBundle == null
        ) {
            return this.getDefaultMapPosition();
        }
        List<AddressAfterCreating> addressAfterCreatingList = specialOrderBundle.getAddresses();
        if(
            addressAfterCreatingList == null
            ||
            addressAfterCreatingList.isEmpty()
        ) {
            return this.getDefaultMapPosition();
        }
        AddressAfterCreating address = addressAfterCreatingList.get(0);
        if(
            address == null
        ) {
            return this.getDefaultMapPosition();
        }
        // Only latitude and longitude are copied, so the timestamp stays 0.
        MapGeoPosition mapGeoPosition = new MapGeoPosition();
        mapGeoPosition.setLatitude(address.getLat());
        mapGeoPosition.setLongitude(address.getLon());
        return mapGeoPosition;
    }
}
