package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.adapters.TrackAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.AddressEditView;
import ru.zenrenix.taxophone.view.view.main_menu.EntranceCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import standin.Orders;

/**
 * On the main screen a client adds a stop and moves it before the arrival, gives the entrance, flat and a note, picks
 * another crew type and a child seat, writes a comment for the driver, orders for a later time and for someone else's
 * phone: the order the stand-in server gets carries all of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderOptionsTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /**
     * Types into the address field of the main container's AddressEditView and taps the first
     * suggestion.
     */
    static void typeAndPickFirst(MainActivity main, String text) throws InterruptedException {
        EditText field = OrderCreationTest.find(main.findViewById(R.id.main_view_container), AddressEditView.class)
                .findViewById(R.id.address_name);
        field.setText(text);
        RecyclerView suggestions = main.findViewById(R.id.address_recycler);
        // the wait needs laid-out rows as well as adapter items, because getChildAt(0) only
        // returns a laid-out row.
        OrderCreationTest.waitFor("suggestions for " + text, () -> suggestions.getAdapter() != null
                && suggestions.getAdapter().getItemCount() > 0 && suggestions.getChildCount() > 0);
        CrewChoiceTest.tapAtCentre(suggestions.getChildAt(0));
        OrderCreationTest.settle();
    }

    @Test
    public void theCreatedOrderCarriesWhatTheClientSet() throws Exception {
        // the service asks for entrance and flat
        stand.server.config.settings(standin.Config.GROUP).addProperty("entrance_field", 1);
        // together with entrance_field, this makes the entrance and flat fields show at the
        // departure.
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_flat", true);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        OrderCreationTest.pickAddress(main, R.id.departure_address_view, "Main Street 5");
        OrderCreationTest.pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        // ordering is possible only once both addresses are set and a price is offered.
        OrderCreationTest.waitFor("the price", () -> OrderCreationTest.offersToOrder(main));

        // Comfort, the second crew type
        RecyclerView types = OrderCreationTest.find(main.findViewById(R.id.crew_types_view_container), RecyclerView.class);
        // the row at index 1 is the second crew type, which the server later gets as crewTypeId 2.
        types.getChildAt(1).findViewById(R.id.root).performClick();
        OrderCreationTest.settle();

        // a stop: it is added last, and in the route list that opens it is dragged up before the arrival
        main.findViewById(R.id.arrival_address_views).findViewById(R.id.add_address).performClick();
        OrderCreationTest.settle();
        typeAndPickFirst(main, "Station Square 2");
        RecyclerView track = OrderCreationTest.find(main.findViewById(R.id.main_view_container), MenuTrackListView.class)
                .findViewById(R.id.recycler);
        // the three points here are the departure, the arrival and the stop added last.
        assertEquals(3, track.getAdapter().getItemCount());
        ((TrackAdapter) track.getAdapter()).onItemMove(2, 1);
        OrderCreationTest.settle();
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();

        // entrance, flat and a note at the departure
        main.findViewById(R.id.departure_address_view).findViewById(R.id.entrance_clickable_area).performClick();
        OrderCreationTest.settle();
        // the entrance 3, flat 12 and note Blue gate typed here end up both in the departure's
        // entrance field and in its address text.
        EntranceCommentView entrance = OrderCreationTest.find(main.findViewById(R.id.main_view_container),
                EntranceCommentView.class);
        ((EditText) entrance.findViewById(R.id.entrance_view).findViewById(R.id.entrance_content)).setText("3");
        ((EditText) entrance.findViewById(R.id.apartment_view).findViewById(R.id.entrance_content)).setText("12");
        ((EditText) entrance.findViewById(R.id.order_comment)).setText("Blue gate");
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();

        // the options: a child seat, then the comment for the driver (the last row)
        CrewChoiceTest.tapAtCentre(main.findViewById(R.id.select_requirements_tab_view));
        OrderCreationTest.settle();
        RecyclerView requirements = main.findViewById(R.id.requirements_recycler);
        // the first requirement row, which the server later gets as requirementId 1.
        CrewChoiceTest.tapAtCentre(requirements.getChildAt(0));
        OrderCreationTest.settle();
        // tapping a requirement leaves the options page open, so the last row can be tapped next
        // on the same list.
        assertTrue("the options page stays", requirements.isShown());
        // the last row opens the comment editor for the driver.
        CrewChoiceTest.tapAtCentre(requirements.getChildAt(requirements.getChildCount() - 1));
        OrderCreationTest.settle();
        ((EditText) main.findViewById(R.id.main_view_container).findViewById(R.id.menu_comment)).setText("Please call");
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();

        // the time: two hours on; the phone to dial is asked next
        ((TabLayout) main.findViewById(R.id.requirements_tabs)).getTabAt(1).select();
        OrderCreationTest.settle();
        main.findViewById(R.id.pre_order_time).performClick();
        OrderCreationTest.settle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("PRE_ORDER_PICKER_DIALOG_TAG");
        // adding two hours also rolls the date over near midnight: 23:10 gives 01:10 on the next
        // day, so the date picker gets that day and the time picker gets 01:00.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        ((DatePicker) picker.getDialog().findViewById(R.id.dialog_date_picker)).updateDate(
                later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.getDialog().findViewById(R.id.dialog_time_picker);
        time.setHour(later.get(Calendar.HOUR_OF_DAY));
        // minute 0 is what lets the expected date end in a literal 0000; for example, 14:37 plus
        // two hours is expected as hour 16 followed by 0000.
        time.setMinute(0);
        picker.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        OrderCreationTest.settle();
        // a number that is no phone is refused with a message and not kept
        ((EditText) main.findViewById(R.id.phone_input)).setText("12");
        // with the number 12 entered, this tap should bring up the phone error dialog instead of
        // moving on.
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();
        DialogFragment refused = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("PHONE_TO_DIAL_ERROR_DIALOG_TAG");
        assertNotNull("the wrong number is refused", refused);
        // the refused number is not kept, so the order still has no phone.
        assertNull(OrderManager.getInstance().getPhone());
        // the dialog is closed before the valid number is typed in.
        refused.dismiss();
        OrderCreationTest.settle();
        ((EditText) main.findViewById(R.id.phone_input)).setText("+79001112233");
        OrderCreationTest.tapTheOrderButton(main);
        OrderCreationTest.settle();
        InitialActivityTest.screenshot(main, "order_options");

        // the final tap creates the order and opens the active order screen.
        OrderCreationTest.tapTheOrderButton(main);
        Intent started = InitialActivityTest.nextStarted(main);
        assertNotNull("the order is created", started);
        assertEquals(SelectCrewActivity.class.getName(), started.getComponent().getClassName());
        // exactly one order is stored, so the iterator's first value is that order.
        assertEquals(1, stand.server.orders.orders.size());
        Orders.Order order = stand.server.orders.orders.values().iterator().next();
        JsonArray stops = order.stops;
        assertEquals(3, stops.size());
        JsonObject departure = stops.get(0).getAsJsonObject();
        assertEquals("3", departure.get("entrance").getAsString());
        // the entrance, flat and note are added to the departure's address text after the
        // asterisk.
        assertEquals("Main Street /Central/, 5*entrance 3 apt 12 Blue gate", departure.get("address").getAsString());
        // Station Square, 2 (lon 37.6250) is the stop, Park Avenue, 10 (37.6100) the arrival
        assertEquals(37.6250, stops.get(1).getAsJsonObject().get("lon").getAsDouble(), 1e-6);
        assertEquals(37.6100, stops.get(2).getAsJsonObject().get("lon").getAsDouble(), 1e-6);
        // the crew type comes from the second row tapped earlier.
        assertEquals(Integer.valueOf(2), order.crewTypeId);
        assertEquals(1, order.requirements.size());
        assertEquals(1, order.requirements.get(0).getAsJsonObject().get("requirementId").getAsInt());
        assertEquals("Please call", order.comment);
        assertEquals("+79001112233", order.phone);
        // the date is formatted as year, month, day and hour, followed by 0000 for the minute set
        // to 0 and the seconds.
        assertEquals(String.format("%1$tY%1$tm%1$td%1$tH0000", later), order.date);
    }
}
