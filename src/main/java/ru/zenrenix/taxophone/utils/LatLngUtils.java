package ru.zenrenix.taxophone.utils;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Random;

import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * Coordinate helpers for the map views. Null entries in position arrays are skipped.
 */
public class LatLngUtils {

    /**
     * Mean earth radius in metres, as used by android.location.
     */
    private static final double EARTH_RADIUS = 6371009.0;

    private static final Random random = new Random();

    public enum CompassDirection {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /**
     * Interpolates linearly between two points, for ValueAnimator.ofObject when a marker moves.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
            double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
            double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;
            return new LatLng(lat, lng);
        }
    }

    /**
     * Initial bearing from start to end in degrees, 0..360 clockwise from north.
     */
    public float getBearing(LatLng start, LatLng end) {
        float[] results = new float[2];
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
        return (results[1] + 360f) % 360f;
    }

    /**
     * Centre of the box around the positions, or null when there are none.
     */
    public static LatLng getCenter(MapGeoPosition[] positions) {
        if (positions == null) {
            return null;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        boolean hasPoints = false;
        for (MapGeoPosition position : positions) {
            if (position != null) {
                builder.include(new LatLng(position.getLatitude(), position.getLongitude()));
                hasPoints = true;
            }
        }
        return hasPoints ? builder.build().getCenter() : null;
    }

    /**
     * The northernmost, southernmost, easternmost or westernmost position, or null when there are
     * none.
     */
    public static LatLng getExtremePoint(MapGeoPosition[] positions, CompassDirection direction) {
        MapGeoPosition extreme = null;
        if (positions != null) {
            for (MapGeoPosition position : positions) {
                if (position != null && (extreme == null || isBeyond(position, extreme, direction))) {
                    extreme = position;
                }
            }
        }
        return extreme != null ? new LatLng(extreme.getLatitude(), extreme.getLongitude()) : null;
    }

    private static boolean isBeyond(MapGeoPosition position, MapGeoPosition extreme, CompassDirection direction) {
        switch (direction) {
            case NORTH:
                return position.getLatitude() > extreme.getLatitude();
            case SOUTH:
                return position.getLatitude() < extreme.getLatitude();
            case EAST:
                return position.getLongitude() > extreme.getLongitude();
            default:
                return position.getLongitude() < extreme.getLongitude();
        }
    }

    /**
     * Equal after rounding both coordinates to 5 places (about a metre), so a marker that moved
     * by less than that counts as standing still.
     */
    public static boolean isSamePosition(LatLng first, LatLng second) {
        return NumberUtils.round(first.latitude, 5) == NumberUtils.round(second.latitude, 5)
                && NumberUtils.round(first.longitude, 5) == NumberUtils.round(second.longitude, 5);
    }

    public static boolean areEqual(LatLng first, LatLng second) {
        return isSamePosition(first, second);
    }

    /**
     * A point the given number of metres from start, in a random direction.
     */
    public static Location getRandomLocationAtDistance(Location start, double distance) {
        double bearing = Math.toRadians(random.nextDouble() * 360.0);
        double angularDistance = distance / EARTH_RADIUS;
        double startLat = Math.toRadians(start.getLatitude());
        double startLon = Math.toRadians(start.getLongitude());

        double lat = Math.asin(Math.sin(startLat) * Math.cos(angularDistance)
                + Math.cos(startLat) * Math.sin(angularDistance) * Math.cos(bearing));
        double lon = startLon + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(startLat),
                Math.cos(angularDistance) - Math.sin(startLat) * Math.sin(lat));

        Location location = new Location(start);
        location.setLatitude(Math.toDegrees(lat));
        location.setLongitude((Math.toDegrees(lon) + 540.0) % 360.0 - 180.0);
        return location;
    }

    /**
     * The city centre from MapSettings.
     */
    public static MapGeoPosition getDefaultMapPosition() {
        return MapSettings.getInstance().createMapCamera();
    }
}
