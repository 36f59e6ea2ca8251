/*
 * Holds one route point with coordinates, heading, a timestamp string and two durations, read from
 * JSON by Gson through the serialized names "direction", "lat", "lon" and "time". getDate parses
 * the time string, and getCalendar and equals build on that result. A point has a location unless
 * both coordinates are exactly zero. equals, isSameLocation and getBearingTo rely on that test,
 * and getBearingTo also uses LatLngUtils and the clamped direction.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.utils.LatLngUtils;

public class KeyPoint {

    private long   actualDuration;
    private long   duration;
    /**
     * The raw heading is stored as given, but getDirection reads any negative value as 0.
     */
    @SerializedName(value = "direction") private float    direction;
    @SerializedName(value = "lat") private double latitude;
    @SerializedName(value = "lon") private double longitude;
    /**
     * The expected format is "yyyyMMddHHmmss" in the US locale. getDate parses it each time it is
     * called.
     */
    @SerializedName(value = "time") private String time;
    private long   timestamp;

    public long getActualDuration() {
        return actualDuration;
    }

    public long getDuration() {
        return duration;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof KeyPoint)) {
            return false;
        }
        KeyPoint objPoint = ((KeyPoint) obj);
        // Two points with no location are equal whatever their time or heading.
        if (!hasLocation() && !objPoint.hasLocation()) {
            return true;
        }

        // It is enough for either the parsed dates or both coordinates to match exactly. If the
        // time is empty or unparseable, getDate returns the current time for each side.
        return (getDate().equals(objPoint.getDate())) ||
               (Double.compare(latitude, objPoint.latitude) == 0) && (Double.compare(longitude, objPoint.longitude) == 0);
    }

    public float getDirection() {
        // A heading of -5 comes back as 0, while 0 and anything larger pass through unchanged.
        return Math.max(direction, 0f);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Calendar getCalendar() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(getDate());
        return instance;
    }

    public Date getDate() {
        // If the time is empty or fails to parse, the current moment is returned, so callers
        // cannot tell a missing time from now.
        if (!TextUtils.isEmpty(time)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            try {
                return dateFormat.parse(time);
            } catch (ParseException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }
        return new Date();
    }

    // Bearing towards endPoint; the own direction is kept when it differs from it by less than 10 degrees
    public float getBearingTo(KeyPoint endPoint) {
        if (endPoint != null && !isSameLocation(endPoint)) {
            float bearing = new LatLngUtils().getBearing(getLatLng(), endPoint.getLatLng());
            // Example: heading 355 and bearing 3 give a diff of 352 and a min(352, 8) of 8. That
            // is under 10, so 355 is kept.
            float diff = Math.abs(getDirection() - bearing) % 360f;
            if (Math.min(diff, 360f - diff) < 10.0f) {
                return getDirection();
            }
            return bearing;
        }
        return getDirection();
    }

    public boolean isSameLocation(KeyPoint point) {
        // Coordinates are compared exactly with no tolerance. A null point, or a side with no
        // location, gives false.
        return point != null &&
               point.hasLocation() && hasLocation() &&
               (latitude == point.latitude) && (longitude == point.longitude);
    }

    public void setActualDuration(long actualDuration) {
        // Values above 10000 are capped at 10000. Negative values are stored as they are.
        this.actualDuration = Math.min(actualDuration, (long) 10000);
    }

    public void setDuration(long duration) {
        this.duration = Math.min(duration, (long) 10000);
    }

    public void setLatLng(LatLng latLng) {
        longitude = latLng.longitude;
        latitude = latLng.latitude;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean hasLocation() {
        // (0, 37.6) counts as a location. Only (0, 0) counts as none.
        return !(latitude == 0f) || !(longitude == 0f);
    }

    @Override
    public String toString() {
        return "KeyPoint{" +
               "time='" + time + '\'' +
               ", rotation=" + direction +
               ", lat=" + latitude +
               ", lon=" + longitude +
               ", duration=" + duration +
               ", actualDuration=" + actualDuration +
               '}';
    }
}
