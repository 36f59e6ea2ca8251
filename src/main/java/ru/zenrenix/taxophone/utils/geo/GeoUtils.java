package ru.zenrenix.taxophone.utils.geo;

import android.location.Location;

import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.map.source.MapPreferences;

public class GeoUtils {

    /**
     * The midpoint on the great circle between the two points.
     */
    public static Location getMiddleLocation(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double lambda1 = Math.toRadians(lon1);
        double deltaLambda = Math.toRadians(lon2 - lon1);

        double bx = Math.cos(phi2) * Math.cos(deltaLambda);
        double by = Math.cos(phi2) * Math.sin(deltaLambda);
        double phi = Math.atan2(Math.sin(phi1) + Math.sin(phi2),
                Math.sqrt((Math.cos(phi1) + bx) * (Math.cos(phi1) + bx) + by * by));
        double lambda = lambda1 + Math.atan2(by, Math.cos(phi1) + bx);

        Location location = new Location("");
        location.setLatitude(Math.toDegrees(phi));
        location.setLongitude((Math.toDegrees(lambda) + 540.0) % 360.0 - 180.0);
        return location;
    }

    /**
     * Whether the point lies within the taxi service radius (metres, setting
     * radius_of_taxi_service) of the city centre from MapSettings. A radius of 0 or less means the
     * service area is not limited.
     */
    public static boolean isWithinServiceRadius(double latitude, double longitude) {
        int radius = MapPreferences.getTaxiServiceRadius();
        if (radius <= 0) {
            return true;
        }
        MapSettings settings = MapSettings.getInstance();
        float[] distance = new float[1];
        Location.distanceBetween(settings.getLatitude(), settings.getLongitude(), latitude, longitude, distance);
        return distance[0] <= radius;
    }
}
