/*
 * Stores a latitude/longitude pair that is Java-serializable and written by Gson as "lat" and
 * "lon". It converts to the point types of the Google Maps, osmdroid and Yandex MapKit libraries.
 * Constructors take coordinates from an Android Location, addresses or a crew. equals, hashCode
 * and isNearby compare coordinates rounded by NumberUtils.round to six digits, while
 * hasCoordinates and isValid treat exactly 0,0 as unset. The timestamp is set only through
 * setTimestamp and plays no part in equality.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.yandex.mapkit.geometry.Point;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;

import ru.zenrenix.taxophone.address.AddressAfterCreating;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.utils.NumberUtils;

public class MapGeoPosition implements Serializable {

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    private long timestamp;

    public MapGeoPosition() {
    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapGeoPosition(@NonNull Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public MapGeoPosition(@NonNull AddressAfterCreating addressAfterCreating) {
        this.latitude = addressAfterCreating.getLat();
        this.longitude = addressAfterCreating.getLon();
    }

    public MapGeoPosition(@NonNull AddressBeforeCreating addressBeforeCreating) {
        this.latitude = addressBeforeCreating.getLat();
        this.longitude = addressBeforeCreating.getLon();
    }

    /**
     * Prefers the head of the crew's key-point queue when that point has a location; peek reads
     * the head without removing it. Otherwise the crew's own location is used, and 0,0 remains if
     * that is missing too. The crew must be non-null, because getKeyPoints is called on it first.
     */
    public MapGeoPosition(Crew crew) {
        if (!crew.getKeyPoints().isEmpty()) {
            KeyPoint nextPoint = crew.getKeyPoints().peek();

            if (nextPoint != null && nextPoint.hasLocation()) {
                this.latitude = nextPoint.getLatitude();
                this.longitude = nextPoint.getLongitude();
            } else {
                copyFromCrewLocation(crew);
            }
        } else {
            copyFromCrewLocation(crew);
        }
    }

    private void copyFromCrewLocation(Crew crew) {
        if (crew != null && crew.hasLocation()) {
            this.latitude = crew.getLatitude();
            this.longitude = crew.getLongitude();
        }
    }

    /**
     * Equal positions return true first, so two 0,0 positions count as nearby. Otherwise a null
     * side or a side at 0,0 gives false, and both rounded coordinates must then match.
     */
    public boolean isNearby(MapGeoPosition other) {
        if(this.equals(other)) {
            return true;
        }
        if(
            other == null
            ||
            !other.hasCoordinates()
            ||
            !this.hasCoordinates()
        ) {
            return false;
        }
        final int roundPartDigits = 6;
        return
            NumberUtils.round(this.latitude, roundPartDigits)
            ==
            NumberUtils.round(other.latitude, roundPartDigits)
            &&
            NumberUtils.round(this.longitude, roundPartDigits)
            ==
            NumberUtils.round(other.longitude, roundPartDigits);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @NonNull
    public LatLng toLatLng() {
        // All three conversions pass the raw, unrounded values.
        return new LatLng(this.latitude, this.longitude);
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    @Override
    public boolean equals(Object toCompare) {
        if (this == toCompare) {
            return true;
        }

        // An exact class match is required, so a subclass instance never equals a MapGeoPosition.
        if (toCompare == null || toCompare.getClass() != MapGeoPosition.class) {
            return false;
        }

        MapGeoPosition geoPosition = (MapGeoPosition)toCompare;

        return
            Double.compare(
                NumberUtils.round(geoPosition.latitude, 6),
                NumberUtils.round(this.latitude, 6)) == 0
            &&
            Double.compare(
                NumberUtils.round(geoPosition.longitude, 6),
                NumberUtils.round(this.longitude, 6)) == 0;

    }

    @Override
    public int hashCode() {
        // Hashes the same rounded values that equals compares, so positions that are equal after
        // rounding share a hash.
        int result = Double.valueOf(NumberUtils.round(this.latitude, 6)).hashCode();
        result = 31 * result + Double.valueOf(NumberUtils.round(this.longitude, 6)).hashCode();
        return result;
    }

    @NonNull
    public GeoPoint toGeoPoint() {
        return new GeoPoint(this.latitude, this.longitude);
    }

    @NonNull
    public Point toYandexPoint() {
        return new Point(this.latitude, this.longitude);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean hasCoordinates() {
        // Only exactly 0,0 counts as unset; a point on the equator or the prime meridian, such as
        // 0,37.6, still has coordinates.
        return this.latitude != 0 || this.longitude != 0;
    }

    /**
     * Has coordinates, and they lie within the latitude and longitude ranges.
     */
    public boolean isValid() {
        // For example, 95,10 has coordinates but fails the latitude bound.
        return hasCoordinates()
                && this.latitude >= -90 && this.latitude <= 90
                && this.longitude >= -180 && this.longitude <= 180;
    }

    @Override
    public String toString() {
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
