/* Stand-in for Yandex MapKit (not served here): a plain replacement with the members the app calls, so that
 * YandexMapView runs. It draws nothing; positions use the Web Mercator projection. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public final class MapObjectCollection extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    private <T extends MapObject> T add(T object) {
        object.parent = this;
        objects.add(object);
        return object;
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(point));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void remove(MapObject object) {
        if (objects.remove(object)) {
            object.parent = null;
        }
    }

    List<MapObject> objects() {
        return new ArrayList<>(objects);
    }

    public void clear() {
        for (MapObject object : objects) {
            object.parent = null;
        }
        objects.clear();
    }
}
