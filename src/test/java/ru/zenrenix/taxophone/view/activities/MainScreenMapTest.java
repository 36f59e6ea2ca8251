package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;

/**
 * The main screen's map (the default Yandex type) shows the service's crews, the pin the user moves gives the address
 * under it, and a tapped crew marker reaches the map's listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenMapTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** The points of the crew markers on the map. */
    @SuppressWarnings("unchecked")
    private static List<Point> crewMarkers(YandexMapView map) throws Exception {
        Field field = YandexMapView.class.getDeclaredField("placemarkCrews");
        field.setAccessible(true);
        List<Point> points = new ArrayList<>();
        for (PlacemarkMapObject placemark : ((Map<PlacemarkMapObject, ?>) field.get(map)).keySet()) {
            points.add(placemark.getGeometry());
        }
        return points;
    }

    private static boolean hasMarkerAt(YandexMapView map, double lat, double lon) {
        try {
            return crewMarkers(map).stream().anyMatch(point -> Math.abs(point.getLatitude() - lat) < 1e-6
                    && Math.abs(point.getLongitude() - lon) < 1e-6);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    public static void touch(View map, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theMapShowsTheCrewsAndThePinGivesTheAddress() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        YandexMapView map = OrderCreationTest.find(main.getWindow().getDecorView(), YandexMapView.class);
        assertNotNull("the main screen has the map of the default type", map);

        // the two crews that the stand-in server seeds
        OrderCreationTest.waitFor("the crews on the map", () -> hasMarkerAt(map, 55.7520, 37.6170)
                && hasMarkerAt(map, 55.7560, 37.6210));

        MapView yandex = OrderCreationTest.find(map, MapView.class);
        // the user drags the map: the pin comes to rest on the point
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        yandex.getMap().move(new CameraPosition(new Point(55.7501, 37.6101), 17, 0, 0));
        touch(map, MotionEvent.ACTION_UP, 300, 300);
        View departure = main.findViewById(R.id.departure_address_view);
        OrderCreationTest.waitFor("the address under the pin", () -> texts(departure).contains("Park Avenue, 10"));
        assertTrue("the departure's marker stands at the pin's address", hasMarkerAt(map, 55.75, 37.61));

        // a tap on a crew's marker reaches the map's listener with that crew's marker
        List<MapMarkerDescriptor> tapped = new ArrayList<>();
        map.setListener((BaseMapView.MapListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BaseMapView.MapListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMarkerSelected")) {
                        tapped.add((MapMarkerDescriptor) args[0]);
                    }
                    return null;
                }));
        yandex.getMap().move(new CameraPosition(new Point(55.7520, 37.6170), 17, 0, 0));
        ScreenPoint crew = yandex.getMapWindow().worldToScreen(new Point(55.7520, 37.6170));
        touch(map, MotionEvent.ACTION_DOWN, crew.getX(), crew.getY());
        touch(map, MotionEvent.ACTION_UP, crew.getX(), crew.getY());
        OrderCreationTest.waitFor("the tapped marker", () -> !tapped.isEmpty());
        assertEquals(55.7520, tapped.get(0).getPosition().latitude, 1e-6);
    }

    /**
     * A group whose map type is Google (6): the main screen opens with the Google map view, whose map never comes here
     * (no Play services), and the order panel still prices an order. A finger on the map tells the screen, so the
     * pin's place where the map comes to rest is looked up (the map never moves here, so no address comes).
     */
    @Test
    public void aGoogleMapGroupOpensTheMainScreenAndPricesAnOrder() throws Exception {
        stand.server.config.settings(standin.Config.GROUP).addProperty("map_type", 6);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        GoogleMapView map = OrderCreationTest.find(main.getWindow().getDecorView(), GoogleMapView.class);
        assertNotNull("the main screen has the Google map view", map);

        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(map, MotionEvent.ACTION_UP, 300, 300);
        assertTrue("the map's rest will give the pin's address", map.canGeocode());
    }

    /** A group whose map type is 2GIS (5): the typed addresses are found by the 2GIS geocoder and an order is priced. */
    @Test
    public void aDoubleGisMapGroupFindsTheTypedAddressesAndPricesAnOrder() throws Exception {
        stand.server.config.settings(standin.Config.GROUP).addProperty("map_type", 5);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);

        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        assertTrue(texts(main.findViewById(R.id.departure_address_view)).contains("Main Street, 5"));
        assertTrue(texts(main.findViewById(R.id.arrival_address_views)).contains("Park Avenue, 10"));
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));
    }
}
