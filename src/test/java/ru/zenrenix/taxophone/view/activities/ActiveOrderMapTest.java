/*
 * Orders a car with ActiveOrderTest.orderACar, finds the YandexMapView on the active order screen
 * and reads its private state through reflection. Marker positions come from the keys of the
 * placemarkCrews map, and route points come from every polyline in orderRouteCollection. Both are
 * compared as "lat,lon" strings built from doubles, so expected values must use the same
 * formatting. The test first waits for departure and arrival markers and the route between them.
 * It then assigns a crew and expects a marker at its position. Finally it moves the crew and
 * raises lastUpdate, waiting for the marker at the new spot.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import com.google.gson.JsonObject;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/**
 * The active order's map (the default Yandex type) shows the order's addresses and route while the service
 * searches, then the assigned crew by the departure, and the crew's marker follows the crew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActiveOrderMapTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /**
     * Reading by name through reflection fails with NoSuchFieldException if YandexMapView no
     * longer declares this field.
     */
    private static Object field(YandexMapView map, String name) throws Exception {
        Field field = YandexMapView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(map);
    }

    /** The markers on the map, each "lat,lon". */
    @SuppressWarnings("unchecked")
    private static List<String> markers(YandexMapView map) throws Exception {
        List<String> points = new ArrayList<>();
        for (PlacemarkMapObject placemark : ((Map<PlacemarkMapObject, ?>) field(map, "placemarkCrews")).keySet()) {
            points.add(placemark.getGeometry().getLatitude() + "," + placemark.getGeometry().getLongitude());
        }
        return points;
    }

    /** The points of the order's route drawn on the map, each "lat,lon". */
    private static List<String> route(YandexMapView map) throws Exception {
        // getDeclaredMethod finds objects only if MapObjectCollection itself declares it, and
        // setAccessible lets the test call it whatever its access.
        Method objects = MapObjectCollection.class.getDeclaredMethod("objects");
        objects.setAccessible(true);
        List<String> points = new ArrayList<>();
        for (Object object : (List<?>) objects.invoke(field(map, "orderRouteCollection"))) {
            // Every object in the route collection is cast to PolylineMapObject, so any other kind
            // of map object there fails with ClassCastException.
            for (Point point : ((PolylineMapObject) object).getGeometry().getPoints()) {
                points.add(point.getLatitude() + "," + point.getLongitude());
            }
        }
        return points;
    }

    /**
     * Uses the same format as markers: a stored 55.7530 prints as 55.753 through double
     * concatenation, which is why the moved crew is expected at "55.753,37.619".
     */
    private static String at(JsonObject point) {
        return point.get("lat").getAsDouble() + "," + point.get("lon").getAsDouble();
    }

    static boolean shows(YandexMapView map, List<String> expected) {
        try {
            // containsAll allows other markers on the map and ignores how often a point appears.
            return markers(map).containsAll(expected);
        } catch (Exception e) {
            // Checked reflection exceptions become an AssertionError so these helpers can run
            // inside the BooleanSupplier lambdas of waitFor.
            throw new AssertionError(e);
        }
    }

    static boolean drawsTheRoute(YandexMapView map, List<String> expected) {
        try {
            // Unlike shows, this needs the exact point list in order: departure first, then
            // arrival.
            return route(map).equals(expected);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theMapShowsTheOrderAndFollowsItsCrew() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = ActiveOrderTest.orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        YandexMapView map = OrderCreationTest.find(screen.getWindow().getDecorView(), YandexMapView.class);
        assertNotNull("the active order screen has the map of the default type", map);
        String departure = at(stand.server.orders.orders.get(id).stops.get(0).getAsJsonObject());
        String arrival = at(stand.server.orders.orders.get(id).stops.get(1).getAsJsonObject());

        // while the service searches: both addresses and the route between them
        waitFor("the addresses on the map", () -> shows(map, List.of(departure, arrival)));
        // The route is read once, after the markers appear, and must hold exactly the two
        // addresses.
        assertEquals(List.of(departure, arrival), route(map));

        // the crew is assigned: its marker by the departure, and it moves with the crew
        stand.server.orders.assignCrew(id);
        JsonObject crew = stand.server.orders.orders.get(id).crew;
        // The crew's expected marker is built from the server's own coordinates, in the same
        // "lat,lon" format.
        String crewAt = crew.get("latitude").getAsDouble() + "," + crew.get("longitude").getAsDouble();
        waitFor("the crew on the map", () -> shows(map, List.of(departure, crewAt)));
        crew.addProperty("latitude", 55.7530);
        crew.addProperty("longitude", 37.6190);
        // Raised after the coordinates are edited in place, so the order reads as updated.
        stand.server.orders.orders.get(id).lastUpdate++;
        waitFor("the crew's marker moved", () -> shows(map, List.of(departure, "55.753,37.619")));
    }
}
