/*
 * A marker descriptor that carries a route as an array of positions instead of one point. Its
 * inherited position stays null unless setPosition is called, so hasCoordinates is false. It is
 * never tappable, equality compares route points rather than ids, and width and colour come from
 * application resources.
 */
package ru.zenrenix.taxophone.view.view.mapmodel;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class RouteMarkerDescriptor extends MapMarkerDescriptor {
    private final MapGeoPosition[] routePoints;

    public RouteMarkerDescriptor(@NonNull MapGeoPosition[] routePoints, int id) {
        // Keeps the caller's array rather than a copy, so the caller's later changes show through
        // getRoutePoints.
        this.routePoints = routePoints;
        this.setMarkerId(id);
    }

    public MapGeoPosition[] getRoutePoints() {
        return this.routePoints;
    }

    @Override
    public boolean isTappable() {
        return false;
    }

    @Override
    public boolean equals(Object toCompare) {
        if (this == toCompare) {
            return true;
        }

        if (toCompare == null || toCompare.getClass() != RouteMarkerDescriptor.class) {
            return false;
        }

        RouteMarkerDescriptor route = (RouteMarkerDescriptor)toCompare;
        // Compares the arrays element by element with MapGeoPosition.equals and ignores ids, so
        // two routes with the same points but ids -104 and -107 are equal.
        return Arrays.equals(route.getRoutePoints(), this.routePoints);
    }

    public int getYandexRouteWidth() {
        return (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_yandex_width);
    }

    public int getStandardRouteWidth() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_standard_width);
    }

    // цвет маршрута зависит от идентификатора маркера
    public int getRouteColor() {
        // -107 gives the accent colour and -106 gives track_to_release_color; -104 and every other
        // id give route_color.
        switch(this.getMarkerId()) {
            case -107:
                return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.accent);
            case -106:
                return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.track_to_release_color);
            case -104:
                return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
            default:
                return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
        }
    }
}
