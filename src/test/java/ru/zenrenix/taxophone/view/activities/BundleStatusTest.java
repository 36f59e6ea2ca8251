/*
 * Drives one active bundle through the bundle status screen against the rule's in-process server.
 * The server is first given a signed-up client, feature flags and a bundle of two crew-assigned
 * orders, and the app start is then followed to BundlesStatusActivity. Each stage changes server
 * state or a settings singleton (AppSettings, NavigationSettings, PushProvider), then polls with
 * waitFor and settle from OrderCreationTest, so the stages depend on running in this order. The
 * driver call is checked against the first order, which stays current until the push moves the
 * screen to the second. The closing stage finishes both orders before it closes the bundle.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.find;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;
import static ru.zenrenix.taxophone.view.activities.SpecialTransportBundleTest.dialogOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.auth.api.AuthService;
import ru.zenrenix.taxophone.core.navigation.NavigationSettings;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.domain.push.PushProvider;
import ru.zenrenix.taxophone.fragments.dialogs.BundleFinishedDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RoadEventDialog;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.mapmodel.MapMarkerDescriptor;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportInfoView;
import standin.Bundles;

/**
 * The bundle screen of an active bundle with two vehicles: its attributes, a call asked of the driver, a bundle push
 * naming the second order, a road event reported on the map and then opened from its marker, and the server finishing the bundle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BundleStatusTest {
    /**
     * The phone the client signs up with; the user id saved at sign-up is what the bundle is
     * assigned to.
     */
    private static final String PHONE = "+79123456702";

    /**
     * All seeding and every server-side check below go through stand.server.
     */
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    @SuppressWarnings("unchecked")
    public void theBundleScreenServesTheActiveBundle() throws Exception {
        // Bundles are enabled for the config group, and road events, navigation and the
        // client-driver connection are switched on before sign-up, so the later map and call
        // stages run with these flags set.
        stand.server.bundles.enableFor(standin.Config.GROUP);
        JsonObject settings = stand.server.config.settings(standin.Config.GROUP);
        settings.addProperty("road_events_enabled", true);
        settings.addProperty("navigation_enabled", true);
        settings.addProperty("use_connect_client_and_driver", true);
        // Signs up through the real AuthService: a code request, then signUpRequest with the code
        // the server issued for this phone; the test expects 0 before going on.
        AuthService service = new AuthService();
        service.verifyCodeRequest(PHONE, "");
        assertEquals(0, (int) service.signUpRequest(PHONE, stand.server.accounts.codeFor(PHONE), null, null, false));
        AuthManager.getInstance().markNewsShown();
        // The bundle goes to the id saved at sign-up, with its start an hour ahead.
        Bundles.Bundle bundle = stand.server.bundles.assignBundle(AuthManager.getInstance().getSavedUserId(), 1,
                LocalDateTime.now().plusHours(1), 4, "Main Street, 5", 55.75, 37.62);
        // Copies the first requirement of the first work type onto the bundle. Gson's deepCopy
        // leaves the server's work type list untouched. The attributes stage expects exactly one
        // row, "Outrigger pads", from this single requirement.
        bundle.requirements.add(stand.server.bundles.workTypes.get(0).getAsJsonObject()
                .getAsJsonArray("requirements").get(0).deepCopy());
        // Two orders, both moved to crew_assigned, give the crew pager its two pages; the first is
        // also the one the driver call is expected against.
        long first = stand.server.bundles.addOrder(bundle.id);
        long second = stand.server.bundles.addOrder(bundle.id);
        stand.server.bundles.setOrderState(first, "crew_assigned");
        stand.server.bundles.setOrderState(second, "crew_assigned");

        // startTheApp returns the intent the start would open; with this bundle active it must be
        // BundlesStatusActivity, and setup takes that activity through create, start and resume.
        Intent next = InitialActivityTest.startTheApp();
        assertEquals(BundlesStatusActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<BundlesStatusActivity> controller = Robolectric.buildActivity(BundlesStatusActivity.class, next).setup();
        BundlesStatusActivity status = controller.get();
        // The crew view is added asynchronously, so the null check covers polls made before it
        // exists; the wait ends once the pager's adapter reports 2 pages.
        waitFor("the bundle's orders", () -> {
            SpecialTransportCrewInfoView crews = find(status.findViewById(R.id.top_container), SpecialTransportCrewInfoView.class);
            return crews != null && ((ViewPager) crews.findViewById(R.id.pager)).getAdapter().getCount() == 2;
        });
        // Kept for the push stage, which reads the pager's current item.
        ViewPager pager = find(status.findViewById(R.id.top_container), SpecialTransportCrewInfoView.class).findViewById(R.id.pager);
        settle();

        // the panel is dragged up to the bundle's card; its attributes open from it, and back closes them
        android.view.View panel = status.findViewById(R.id.draggable_container);
        // One timestamp serves as down time and event time for every synthetic event. x stays at
        // 180 while y goes 1000, 950, 700, 300, so the panel is dragged 700 px upward and released
        // there. settle after each event lets the drag handling run before the next one.
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 950}, {MotionEvent.ACTION_MOVE, 700},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 180, step[1], 0));
            settle();
        }
        // After the drag the card is looked up from the decor view; clicking its attributes area
        // should put an OrdersListView into the middle container.
        SpecialTransportInfoView card = find(status.getWindow().getDecorView(), SpecialTransportInfoView.class);
        card.findViewById(R.id.work_type_attrs_clickable).performClick();
        settle();
        OrdersListView attrs = find(status.findViewById(R.id.middle_container), OrdersListView.class);
        assertNotNull("the attributes open", attrs);
        RecyclerView attrList = attrs.findViewById(R.id.attrs_recycler);
        // The recycler fills after a load, so the test polls until exactly one child shows,
        // matching the single requirement added to the bundle.
        waitFor("the attributes", () -> attrList.getChildCount() == 1);
        assertEquals("Outrigger pads", ((TextView) attrList.getChildAt(0).findViewById(R.id.requirement_name)).getText().toString());
        InitialActivityTest.screenshot(status, "bundle_status_attrs");
        // Back must close the attributes only; afterwards find returns null for the middle
        // container.
        status.onBackPressed();
        settle();
        assertEquals(null, find(status.findViewById(R.id.middle_container), OrdersListView.class));

        // the driver of the current order is asked to call
        SpecialTransportBottomView bottom = find(status.getWindow().getDecorView(), SpecialTransportBottomView.class);
        // The click target is the clickable back layer inside the driver call button, not the
        // button view itself.
        android.view.View call = bottom.findViewById(R.id.driver_call_button).findViewById(R.id.order_button_clickable_back);
        call.performClick();
        // driverCalls counts requests per order id; getOrDefault gives 0 until the first request
        // arrives, so a count of exactly 1 means one request, filed for the first order.
        waitFor("the call request", () -> stand.server.bundles.driverCalls.getOrDefault(first, 0) == 1);
        settle();
        assertEquals(status.getString(R.string.select_crew_activity_call_request_send), ShadowToast.getTextOfLatestToast());
        // After a single request the button stays disabled, so it cannot be asked twice.
        assertTrue("asked once, the button waits", !call.isEnabled());

        // a bundle push names the second order: its page shows
        Map<String, String> push = new HashMap<>();
        // The push extras are all strings: type "bundle", the bundle id and the second order's id.
        // They are set on the PushProvider singleton, then newIntent hands the running activity a
        // fresh intent, which makes the screen act on them.
        push.put("type", "bundle");
        push.put("bundle_id", String.valueOf(bundle.id));
        push.put("order_id", String.valueOf(second));
        PushProvider.getInstance().setExtras(push);
        controller.newIntent(new Intent(status, BundlesStatusActivity.class));
        settle();
        // Page 1 is zero-based, so it is the second order's page, and AppSettings now holds the
        // second order as current.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(second, AppSettings.getInstance().getCurrentOrder().getId());

        // a long press on the map reports a road event; the screen loads it again and its marker opens it
        status.onMapLongPress(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 180, 300, 0));
        settle();
        DialogFragment report = dialogOf(status, RoadEventDialog.class);
        assertNotNull("the report dialog opens", report);
        ((EditText) report.getView().findViewById(R.id.dialog_input)).setText("Pothole");
        report.getView().findViewById(R.id.dialog_positive_button).performClick();
        waitFor("the road event loaded", () -> NavigationSettings.getInstance().getRoadEvents().size() == 1);
        assertEquals("Pothole", stand.server.navigation.roadEvents.get(0).get("description").getAsString());
        YandexMapView map = find(status.getWindow().getDecorView(), YandexMapView.class);
        // placemarkCrews is private to YandexMapView, so reflection reads its map from placemarks
        // to their descriptors; this test only reads the map.
        Field placemarks = YandexMapView.class.getDeclaredField("placemarkCrews");
        placemarks.setAccessible(true);
        Map<PlacemarkMapObject, MapMarkerDescriptor> markers = (Map<PlacemarkMapObject, MapMarkerDescriptor>) placemarks.get(map);
        // The marker is matched by its descriptor's marker id and by the road event id the server
        // gave the stored event.
        long id = stand.server.navigation.roadEvents.get(0).get("id").getAsLong();
        // A one-element array lets the lambda keep the point it found, since a lambda can only
        // capture effectively final locals. The assignment inside the condition both stores the
        // geometry and tests it for null.
        Point[] event = new Point[1];
        waitFor("the road event's marker", () -> (event[0] = markers.entrySet().stream()
                .filter(marker -> marker.getValue().getMarkerId() == -105 && marker.getValue().getRoadEventId() == id)
                .map(marker -> marker.getKey().getGeometry()).findFirst().orElse(null)) != null);
        MapView yandex = find(map, MapView.class);
        // The camera is centred on the event at zoom 17 with azimuth and tilt 0 so the placemark
        // is on screen; worldToScreen then turns its map position into the pixel point to tap.
        yandex.getMap().move(new CameraPosition(event[0], 17, 0, 0));
        ScreenPoint at = yandex.getMapWindow().worldToScreen(event[0]);
        // A down and an up at the same point make a tap on the placemark.
        MainScreenMapTest.touch(map, MotionEvent.ACTION_DOWN, at.getX(), at.getY());
        MainScreenMapTest.touch(map, MotionEvent.ACTION_UP, at.getX(), at.getY());
        settle();
        // Opened from the marker, the dialog shows the view title, and its message starts with the
        // description followed by a newline, so more text may follow.
        DialogFragment shown = dialogOf(status, RoadEventDialog.class);
        assertNotNull("the road event opens", shown);
        assertEquals(status.getString(R.string.dialogs_road_event_view_title),
                ((TextView) shown.getView().findViewById(R.id.dialog_title)).getText().toString());
        assertTrue("the event's description shows",
                ((TextView) shown.getView().findViewById(R.id.dialog_message)).getText().toString().startsWith("Pothole\n"));
        // Dismissed and settled so no road event dialog is left open when the server closes the
        // bundle.
        shown.dismiss();
        settle();

        // the dispatcher finishes the work and closes the bundle: the screen says so, then gives way to the main screen
        stand.server.bundles.setOrderState(first, "finished");
        stand.server.bundles.setOrderState(second, "finished");
        stand.server.bundles.closeBundle(bundle.id);
        waitFor("the finished dialog", () -> dialogOf(status, BundleFinishedDialog.class) != null);
        InitialActivityTest.screenshot(status, "bundle_status_finished");
        // Confirming the finished dialog must start MainActivity, read through nextStarted, and
        // finish the bundle screen.
        dialogOf(status, BundleFinishedDialog.class).getView().findViewById(R.id.dialog_positive_button).performClick();
        Intent after = InitialActivityTest.nextStarted(status);
        assertNotNull(after);
        assertEquals(MainActivity.class.getName(), after.getComponent().getClassName());
        assertTrue(status.isFinishing());
    }
}
