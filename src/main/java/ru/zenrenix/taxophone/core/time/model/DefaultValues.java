package ru.zenrenix.taxophone.core.time.model;

import java.util.TimeZone;

/**
 * Time values of the server: the offset of its time zone from UTC, in minutes. Where the server
 * gives none, the offset of the device's time zone stands in.
 */
public class DefaultValues {

    public static final DefaultValues DEFAULT =
            new DefaultValues(TimeZone.getDefault().getRawOffset() / 60000);

    public static final DefaultValues DEFAULT_TIME_ZONE = DEFAULT;

    private int offsetMinutes;

    public DefaultValues(int offsetMinutes) {
        this.offsetMinutes = offsetMinutes;
    }

    public int getOffsetMinutes() {
        return offsetMinutes;
    }

    /** Values with the same offset are the same */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultValues)) return false;
        return offsetMinutes == ((DefaultValues) o).offsetMinutes;
    }

    @Override
    public int hashCode() {
        return offsetMinutes;
    }
}
