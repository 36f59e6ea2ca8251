/*
 * Drives the special transport flow on the main screen against the server held by the rule, and
 * checks both the screens and the records the server receives. Shared helpers find dialog
 * fragments, tap the footer and wait for the result, set times in the date-time picker, and return
 * from the bundle screen to the main screen through the activity lifecycle. The main test builds a
 * full request view by view inside main_view_container. It then checks each field of the bundle
 * the server received and follows the bundle screen while the server adds an order, assigns a crew
 * and takes a cancellation. composeARequest builds a shorter request for the two other tests. One
 * of them checks that a sent vehicle is not offered again, and the other that a server refusal
 * shows its reason and creates no bundle.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.find;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.CancelBundleConfirmationDialog;
import ru.zenrenix.taxophone.fragments.dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.special_transport.OrdersListView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportDateView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportTimeView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportRequestView;
import ru.zenrenix.taxophone.view.view.special_transport.SpecialTransportWorkTypesView;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;
import standin.Bundles;

/**
 * A client builds a special transport request on the main screen (work type, an attribute, time, comment), chooses
 * a vehicle and its work window within the hours typed, and creates the bundle; the bundle screen follows it from the
 * request on as the dispatcher adds an order and its crew comes, asks the driver to call, and cancelling it asks first,
 * then ends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpecialTransportBundleTest {
    private static final String PHONE = "+79123456701";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /**
     * Searches only the activity's top-level support fragments and returns the first one of the
     * given type, or null when none is showing, so callers assert the result is not null.
     */
    static DialogFragment dialogOf(androidx.fragment.app.FragmentActivity activity, Class<? extends DialogFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Settles after tapping so that the view the footer leads to is in place before the caller
     * looks for it.
     */
    static void tapFooter(MainActivity main) throws InterruptedException {
        OrderCreationTest.tapTheOrderButton(main);
        settle();
    }

    /** Touches a time row of the vehicle's window and picks the time in the picker. */
    static void pickTime(MainActivity main, SpecialTransportTimeView window, int rowId, Calendar time)
            throws InterruptedException {
        // The date is set as well as the time, because the window can fall on another day than
        // today, such as the next day.
        CrewChoiceTest.tapAtCentre(window.findViewById(rowId));
        settle();
        DialogFragment picker = dialogOf(main, DateTimePickerDialog.class);
        assertNotNull("the time picker opens", picker);
        ((DatePicker) picker.getDialog().findViewById(R.id.dialog_date_picker)).updateDate(
                time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        TimePicker clock = picker.getDialog().findViewById(R.id.dialog_time_picker);
        // HOUR_OF_DAY is the 0–23 hour, which matches the picker's 24-hour setter.
        clock.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        clock.setCurrentMinute(time.get(Calendar.MINUTE));
        // Nothing is applied until the positive button is clicked; settle then lets the window
        // view update.
        picker.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        settle();
    }

    /** The bundle's screen, opened over the main screen, is left by Back: the main screen comes back. */
    static void backFromTheBundleScreen(ActivityController<MainActivity> mainScreen, Intent started)
            throws InterruptedException {
        // The main screen is paused and stopped first, as when another activity covers it, so that
        // restart() and resume() can bring it back afterwards.
        mainScreen.pause().stop();
        ActivityController<BundlesStatusActivity> status = Robolectric.buildActivity(BundlesStatusActivity.class, started).setup();
        settle();
        status.get().onBackPressed();
        status.pause().stop().destroy();
        // restart() runs the return-to-front callbacks before resume(), and these let the main
        // screen reset after the bundle was sent.
        mainScreen.restart().resume();
        settle();
    }

    /**
     * Calendar.MONTH counts from 0 while LocalDateTime counts months from 1, hence the +1. For
     * example, MONTH 2 becomes March (3). Seconds are dropped, so comparisons are to the minute.
     */
    private static LocalDateTime local(Calendar time) {
        return LocalDateTime.of(time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    @Test
    public void buildsARequestCreatesTheBundleAndCancelsIt() throws Exception {
        // Bundles are turned on for the base group, which makes the footer open the request card
        // instead of the ordinary order flow.
        stand.server.bundles.enableFor(standin.Config.GROUP);
        // Set only in this test, which is also the only one here that taps the driver-call button.
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_connect_client_and_driver", true);
        // The controller is kept so that the main screen's lifecycle can be driven later in
        // backFromTheBundleScreen.
        ActivityController<MainActivity> mainScreen = OrderCreationTest.startTheMainScreenSignedIn(stand.server);
        MainActivity main = mainScreen.get();
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        InitialActivityTest.screenshot(main, "st_main");

        // the request card
        tapFooter(main);
        InitialActivityTest.screenshot(main, "st_request");
        SpecialTransportRequestView card = find(main.findViewById(R.id.main_view_container), SpecialTransportRequestView.class);
        assertNotNull("the request card opens", card);

        // the work type
        CrewChoiceTest.tapAtCentre(card.findViewById(R.id.work_type_hint_clickable));
        settle();
        SpecialTransportWorkTypesView types = find(main.findViewById(R.id.main_view_container), SpecialTransportWorkTypesView.class);
        assertNotNull("the work types open", types);
        RecyclerView list = types.findViewById(R.id.recycler);
        // The types arrive from the server, so the test waits until both rows are bound.
        waitFor("the work types", () -> list.getChildCount() == 2);
        InitialActivityTest.screenshot(main, "st_work_types");
        // The first type is the one checked later as workTypeId 1.
        list.getChildAt(0).performClick();
        settle();
        main.onBackPressed();
        settle();
        // The card is looked up again after Back instead of reusing the old reference.
        card = find(main.findViewById(R.id.main_view_container), SpecialTransportRequestView.class);
        assertNotNull("back on the request card", card);
        assertEquals("Crane truck", ((TextView) card.findViewById(R.id.work_type_hint)).getText().toString());

        // the attributes: the crane comes with outrigger pads
        card.findViewById(R.id.work_attrs_hint_clickable).performClick();
        settle();
        OrdersListView attrs = find(main.findViewById(R.id.main_view_container), OrdersListView.class);
        assertNotNull("the attributes open", attrs);
        RecyclerView attrList = attrs.findViewById(R.id.attrs_recycler);
        waitFor("the attributes", () -> attrList.getChildCount() == 1);
        // Clicking the single attribute turns it on; the bundle is later expected to carry
        // requirement 7 with currentValue true.
        attrList.getChildAt(0).performClick();
        settle();
        main.onBackPressed();
        settle();
        card = find(main.findViewById(R.id.main_view_container), SpecialTransportRequestView.class);
        assertNotNull("back on the request card", card);
        assertEquals("Outrigger pads", ((TextView) card.findViewById(R.id.attr_name)).getText().toString());

        // the time window: tomorrow, for 6 hours
        EditText duration = card.findViewById(R.id.duration);
        // This value becomes the bundle's durationHours of 6.
        duration.setText("6");
        settle();
        card.findViewById(R.id.date_time_clickable_area).performClick();
        settle();
        DialogFragment picker = dialogOf(main, DateTimePickerDialog.class);
        assertNotNull("the date picker opens", picker);
        Calendar tomorrow = Calendar.getInstance();
        // add rolls over month and year ends; the later check compares the day of the month only.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePicker date = picker.getDialog().findViewById(R.id.dialog_date_picker);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // Only the date is changed, and the time keeps the picker's value; the draft's departure
        // time later anchors the vehicle window.
        picker.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        settle();

        // the comment
        CrewChoiceTest.tapAtCentre(card.findViewById(R.id.comment_hint_clickable));
        settle();
        MenuCommentView commentView = find(main.findViewById(R.id.main_view_container), MenuCommentView.class);
        assertNotNull("the comment opens", commentView);
        ((EditText) commentView.findViewById(R.id.menu_comment)).setText("Gate 3");
        // Here the footer confirms the comment and leads back to the request card.
        tapFooter(main);
        card = find(main.findViewById(R.id.main_view_container), SpecialTransportRequestView.class);
        assertNotNull("back on the request card", card);
        assertEquals("Gate 3", ((TextView) card.findViewById(R.id.comment)).getText().toString());
        InitialActivityTest.screenshot(main, "st_request_filled");
        assertEquals("the vehicles come next", main.getString(R.string.button_next), OrderCreationTest.footerText(main));

        // the vehicles: the crane works from an hour after the start for four and a half hours, within the 6 typed
        tapFooter(main);
        SpecialTransportDateView vehicles = find(main.findViewById(R.id.main_view_container), SpecialTransportDateView.class);
        assertNotNull("the vehicles open", vehicles);
        android.view.ViewGroup rows = vehicles.findViewById(R.id.vehicles_list);
        assertEquals(2, rows.getChildCount());
        InitialActivityTest.screenshot(main, "st_vehicles");
        // back leads to the request card, where the hours can be changed, and Next to the vehicles again
        main.onBackPressed();
        settle();
        assertNotNull("back on the request card", find(main.findViewById(R.id.main_view_container), SpecialTransportRequestView.class));
        tapFooter(main);
        vehicles = find(main.findViewById(R.id.main_view_container), SpecialTransportDateView.class);
        assertNotNull("the vehicles open again", vehicles);
        rows = vehicles.findViewById(R.id.vehicles_list);
        rows.getChildAt(0).performClick();
        settle();
        SpecialTransportTimeView window = find(main.findViewById(R.id.main_view_container), SpecialTransportTimeView.class);
        assertNotNull("the vehicle's window opens", window);
        assertEquals("Crane 25 t", ((TextView) window.findViewById(R.id.view_title)).getText().toString());
        // The window starts one hour after the departure and lasts 270 minutes. For example, a
        // departure at 10:00 gives 11:00 to 15:30, inside the 10:00 to 16:00 span of the 6 typed
        // hours.
        Calendar start = Calendar.getInstance();
        start.setTime(OrderManager.getInstance().getDraft().getDepartureTime());
        start.set(Calendar.SECOND, 0);
        start.add(Calendar.HOUR_OF_DAY, 1);
        Calendar finish = (Calendar) start.clone();
        finish.add(Calendar.MINUTE, 270);
        // The start is picked before the end.
        pickTime(main, window, R.id.start_time_clickable, start);
        pickTime(main, window, R.id.end_time_clickable, finish);
        InitialActivityTest.screenshot(main, "st_vehicle_window");
        main.onBackPressed();
        settle();
        vehicles = find(main.findViewById(R.id.main_view_container), SpecialTransportDateView.class);
        assertNotNull("back on the vehicles", vehicles);
        // The expected text is built from the same string resource and date formatter that the row
        // uses, so the comparison does not depend on the locale's format.
        assertEquals(main.getString(R.string.special_transport_vehicle_window,
                        OrderDateUtils.formatDateSlashTime(start.getTime()), OrderDateUtils.formatDateSlashTime(finish.getTime())),
                ((TextView) ((android.view.ViewGroup) vehicles.findViewById(R.id.vehicles_list)).getChildAt(0)
                        .findViewById(R.id.vehicle_time)).getText().toString());
        assertEquals("the request is ready to send", main.getString(R.string.special_transport_create_order),
                OrderCreationTest.footerText(main));

        OrderCreationTest.tapTheOrderButton(main);
        Intent started = InitialActivityTest.nextStarted(main);
        assertNotNull("creating the bundle opens its screen", started);
        assertEquals(BundlesStatusActivity.class.getName(), started.getComponent().getClassName());
        // Exactly one bundle reached the server, so taking the first value below picks it.
        assertEquals(1, stand.server.bundles.bundles.size());
        Bundles.Bundle bundle = stand.server.bundles.bundles.values().iterator().next();
        assertEquals(1, bundle.workTypeId);
        assertEquals(6, bundle.durationHours);
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), bundle.start.getDayOfMonth());
        // The server holds the picked suggestion's formatted address, with a comma, not the text
        // typed.
        assertEquals("Main Street, 5", bundle.addresses.get(0).getAsJsonObject().get("address").getAsString());
        assertEquals("Gate 3", bundle.comment);
        assertEquals(7, bundle.requirements.get(0).getAsJsonObject().get("requirementId").getAsInt());
        assertTrue(bundle.requirements.get(0).getAsJsonObject().getAsJsonObject("value").get("currentValue").getAsBoolean());
        // Only the vehicle given a window is sent, and its window must match the picked times to
        // the minute.
        assertEquals("the chosen vehicle alone", 1, bundle.vehicles.size());
        assertEquals(11, bundle.vehicles.get(0).id);
        assertEquals(local(start), bundle.vehicles.get(0).start);
        assertEquals(local(finish), bundle.vehicles.get(0).finish);

        // Back from the bundle's screen: the main screen is ready for a new request
        backFromTheBundleScreen(mainScreen, started);
        InitialActivityTest.screenshot(main, "st_after_request");
        // After the return the vehicles view is gone, and the footer's first child opens a new
        // request card.
        assertNull(find(main.findViewById(R.id.main_view_container), SpecialTransportDateView.class));
        CrewChoiceTest.tapAtCentre(((android.view.ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0));
        settle();
        assertNotNull("a new request", find(main.findViewById(R.id.main_view_container), SpecialTransportRequestView.class));

        // the screen follows the bundle from the request on: the dispatcher adds a crane, then its crew comes
        BundlesStatusActivity status = Robolectric.buildActivity(BundlesStatusActivity.class, started).setup().get();
        settle();
        // The returned order id is used to drive and read that order's state on the server.
        long order = stand.server.bundles.addOrder(bundle.id);
        waitFor("the bundle's one order", () -> {
            SpecialTransportCrewInfoView shown = find(status.findViewById(R.id.top_container), SpecialTransportCrewInfoView.class);
            return shown != null && ((ViewPager) shown.findViewById(R.id.pager)).getAdapter().getCount() == 1;
        });
        // Read only after the wait, once the pager shows the order.
        SpecialTransportCrewInfoView crews = find(status.findViewById(R.id.top_container), SpecialTransportCrewInfoView.class);
        stand.server.bundles.setOrderState(order, "crew_assigned");
        // Compared with the model's own text for the state, so the check does not depend on the
        // wording.
        waitFor("the crew", () -> SpecialTransportOrder.getStatusText("crew_assigned")
                .equals(((TextView) crews.findViewById(R.id.status)).getText().toString()));
        settle();
        InitialActivityTest.screenshot(status, "bundle_status");
        // The order's time line should start with tomorrow's date in dd.MM.yyyy and end with the 6
        // hours typed.
        String time = ((TextView) crews.findViewById(R.id.order_time)).getText().toString();
        assertTrue("the order works from the bundle's start for its hours: " + time,
                time.startsWith(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(tomorrow.getTime()))
                        && time.endsWith("6 h 0 min"));

        // the driver of the crew that came is asked to call
        SpecialTransportBottomView bottom = find(status.getWindow().getDecorView(), SpecialTransportBottomView.class);
        // The click goes to the button's inner clickable layer, which handles it.
        bottom.findViewById(R.id.driver_call_button).findViewById(R.id.order_button_clickable_back).performClick();
        // driverCalls counts requests per order; getOrDefault returns 0 until the first one
        // arrives.
        waitFor("the call request", () -> stand.server.bundles.driverCalls.getOrDefault(order, 0) == 1);
        settle();
        assertEquals(status.getString(R.string.select_crew_activity_call_request_send), ShadowToast.getTextOfLatestToast());

        bottom.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
        settle();
        DialogFragment confirm = dialogOf(status, CancelBundleConfirmationDialog.class);
        assertNotNull("cancelling asks first", confirm);
        android.view.View no = confirm.getDialog().findViewById(R.id.dialog_negative_button);
        // The positive button must start to the right of where the negative one ends.
        assertTrue("the answers stand apart", confirm.getDialog().findViewById(R.id.dialog_positive_button).getLeft() > no.getRight());
        // Checked while the dialog is still open, to show the cancel button alone sends nothing.
        assertEquals("nothing is cancelled before the answer", "crew_assigned", stand.server.bundles.orderStateOf(order));
        confirm.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        // Cancelling closes the bundle and its order on the server, and the screen then starts the
        // main screen.
        Intent after = InitialActivityTest.nextStarted(status);
        assertEquals("CLOSED", bundle.state);
        assertEquals("aborted", stand.server.bundles.orderStateOf(order));
        assertNotNull("the ended bundle's screen gives way to the main screen", after);
        assertEquals(MainActivity.class.getName(), after.getComponent().getClassName());
        assertTrue(status.isFinishing());
        // The app must also clear the bundles it keeps in its settings.
        assertTrue(AppSettings.getInstance().getBundles().isEmpty());
    }

    /** A request with the first work type and the first vehicle for two hours from the departure, ready to send. */
    private static void composeARequest(MainActivity main) throws InterruptedException {
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        tapFooter(main);
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.work_type_hint_clickable));
        settle();
        // findViewById returns the first view with this id in the tree, which at this point is the
        // work types list.
        RecyclerView types = main.findViewById(R.id.recycler);
        waitFor("the work types", () -> types.getChildCount() == 2);
        CrewChoiceTest.tapAtCentre(types.getChildAt(0));
        settle();
        main.onBackPressed();
        settle();
        // No duration or date is set here, so the window below is anchored on the draft's
        // departure time.
        tapFooter(main);
        CrewChoiceTest.tapAtCentre(((android.view.ViewGroup) main.findViewById(R.id.vehicles_list)).getChildAt(0));
        settle();
        SpecialTransportTimeView window = find(main.findViewById(R.id.main_view_container), SpecialTransportTimeView.class);
        Calendar time = Calendar.getInstance();
        time.setTime(OrderManager.getInstance().getDraft().getDepartureTime());
        // The window runs from the departure for two hours.
        pickTime(main, window, R.id.start_time_clickable, time);
        time.add(Calendar.HOUR_OF_DAY, 2);
        pickTime(main, window, R.id.end_time_clickable, time);
        // Back returns to the vehicles list with the request ready to send.
        main.onBackPressed();
        settle();
    }

    @Test
    public void aSentRequestsVehicleWindowsAreNotOfferedAgain() throws Exception {
        stand.server.bundles.enableFor(standin.Config.GROUP);
        ActivityController<MainActivity> mainScreen = OrderCreationTest.startTheMainScreenSignedIn(stand.server);
        MainActivity main = mainScreen.get();
        composeARequest(main);
        OrderCreationTest.tapTheOrderButton(main);
        // The request is sent and the bundle screen is left, so the main screen shows the state
        // after sending.
        backFromTheBundleScreen(mainScreen, InitialActivityTest.nextStarted(main));
        assertEquals(1, stand.server.bundles.bundles.size());

        // a finger on a tile: the sent request's vehicle and window are gone with it
        CrewChoiceTest.tapAtCentre(find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class).getChildAt(0));
        settle();
        String shown = OrdersListTest.texts(main.findViewById(R.id.main_view_container));
        assertFalse(shown, shown.contains("Crane 25 t"));
    }

    @Test
    public void aRefusedRequestShowsTheServersReason() throws Exception {
        stand.server.bundles.enableFor(standin.Config.GROUP);
        MainActivity main = OrderCreationTest.startTheMainScreenSignedIn(stand.server).get();
        composeARequest(main);
        // The work type the request chose is removed from the server after it was chosen; the sent
        // request is then expected to be refused.
        stand.server.bundles.workTypes.remove(0);
        // The last dialog, which is the picker, is kept so that the wait can tell when a newer
        // dialog appears.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        OrderCreationTest.tapTheOrderButton(main);
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != picker);
        String shown = OrdersListTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("incomplete request"));
        // A refused request must leave no bundle on the server.
        assertEquals(0, stand.server.bundles.bundles.size());
    }
}
