/*
 * Checks the time rules of the special transport views against the shared OrderManager draft and
 * AppSettings. In the time view, the work type and the draft's departure time set the work window,
 * and each pick goes through the real DateTimePickerDialog. A refused time shows
 * IncorrectDateTimeDialog, which pick dismisses and reports as false. The chosen times stay in the
 * view until tryOpenTransportSelection copies them to the item and tells the listener which screen
 * state to open. In the request view, onDateChanged stores a departure time only when it lies
 * between the pre-order limits.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.fragments.dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.fragments.dialogs.IncorrectDateTimeDialog;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * The time window of a vehicle (SpecialTransportTimeView): a start in [work start, work finish), a finish in
 * (work start, work finish], the work running from the draft's time for the work type's hours; and the start a
 * request takes (SpecialTransportRequestView) lies between the pre-order limits.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeRulesTest {
    /**
     * Rebuilt before each test by setUp, so the dialogs of one test never carry into the next.
     */
    private AppCompatActivity activity;
    /**
     * Screen states the time view's listener asks to open, in order; the first test reads its
     * first entry.
     */
    private final List<OrderScreenState> opened = new ArrayList<>();

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The app theme is set on the activity before setup creates it, so the views and dialogs
        // inflate with its attributes.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    /**
     * Gives tomorrow at the given hour and minute with zero seconds and milliseconds, so it can
     * equal the times the picker produces; tomorrow keeps every time of the test in the future.
     */
    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Idles the main looper first so pending fragment transactions commit, then returns the first
     * added fragment of the type, or null when none is shown.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Taps the time row, sets the picker to the time (the day it opens at) and confirms; whether it was taken. */
    private boolean pick(SpecialTransportTimeView view, int rowId, int hour, int minute) {
        view.findViewById(rowId).performClick();
        DateTimePickerDialog picker = shown(DateTimePickerDialog.class);
        assertNotNull("the time picker opens", picker);
        TimePicker time = picker.getDialog().findViewById(R.id.dialog_time_picker);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        // Confirming either takes the time or shows IncorrectDateTimeDialog; a refusal is
        // dismissed and idled away so the next pick starts with no dialog left.
        picker.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        IncorrectDateTimeDialog refused = shown(IncorrectDateTimeDialog.class);
        if (refused != null) {
            refused.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        }
        return true;
    }

    private static String text(SpecialTransportTimeView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aVehicleWorksWithinTheWorkWindow() {
        // a crane for 4 hours from 10:00 tomorrow
        SpecialTransportCrew crane = new Gson().fromJson("{\"id\":1,\"name\":\"Crane truck\",\"duration\":4}",
                SpecialTransportCrew.class);
        // The work type goes into AppSettings and onto the item; its duration of 4 hours from the
        // 10:00 departure makes the window 10:00 to 14:00, as the end value check below shows.
        AppSettings.getInstance().setSelectedWorkType(crane);
        OrderManager.getInstance().getDraft().setDepartureTime(at(10, 0));
        SpecialTransportItem item = new SpecialTransportItem();
        item.transportType = crane;

        SpecialTransportTimeView view = new SpecialTransportTimeView(activity);
        // Records each screen state the view asks to open in opened.
        view.setListener(opened::add);
        view.setTransportItem(item);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Crane truck", text(view, R.id.view_title));
        assertEquals(OrderDateUtils.formatDateTime(at(10, 0)), text(view, R.id.start_time_value));
        assertEquals(OrderDateUtils.formatDateTime(at(14, 0)), text(view, R.id.end_time_value));

        // the start: not before the work starts, and not at its end
        assertEquals(false, pick(view, R.id.start_time_clickable, 9, 30));
        // 14:00 is refused as a start because the start range [10:00, 14:00) excludes the work
        // finish; both refusals leave the 10:00 start, as the next check shows.
        assertEquals(false, pick(view, R.id.start_time_clickable, 14, 0));
        assertEquals(OrderDateUtils.formatDateTime(at(10, 0)), text(view, R.id.start_time_value));
        // 11:00 lies inside the range, so it is taken and replaces the start.
        assertEquals(true, pick(view, R.id.start_time_clickable, 11, 0));
        assertEquals(OrderDateUtils.formatDateTime(at(11, 0)), text(view, R.id.start_time_value));

        // the finish: not at the work's start, not after its end, its end itself is fine
        assertEquals(false, pick(view, R.id.end_time_clickable, 10, 0));
        // The finish range is (10:00, 14:00]: 10:00 was refused as the work start, 14:30 lies past
        // the end, and 13:00 is taken.
        assertEquals(false, pick(view, R.id.end_time_clickable, 14, 30));
        assertEquals(true, pick(view, R.id.end_time_clickable, 13, 0));
        assertEquals(OrderDateUtils.formatDateTime(at(13, 0)), text(view, R.id.end_time_value));

        // the times are the item's once the client goes back to the vehicles
        assertNull(item.startDate);
        // Pending transactions are committed before tryOpenTransportSelection, which copies 11:00
        // and 13:00 to the item only now; until then the item's startDate is still null.
        activity.getSupportFragmentManager().executePendingTransactions();
        view.tryOpenTransportSelection();
        assertEquals(at(11, 0), item.startDate);
        assertEquals(at(13, 0), item.finishDate);
        // The first state asked for is the selection of available special transport.
        assertEquals(OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT, opened.get(0));
    }

    @Test
    public void aRequestStartsBetweenThePreOrderLimits() {
        SpecialTransportRequestView card = new SpecialTransportRequestView(activity);
        // The dates derive from the pre-order limits themselves: one hour before the minimum, a
        // day after the maximum, and one hour after the minimum.
        Date before = MenuSelectPreOrderView.TimeLimits.getMinTime().getTime();
        before.setTime(before.getTime() - 60 * 60 * 1000);
        Date after = MenuSelectPreOrderView.TimeLimits.getMaxTime(false).getTime();
        after.setTime(after.getTime() + 24 * 60 * 60 * 1000);
        Date inside = MenuSelectPreOrderView.TimeLimits.getMinTime().getTime();
        inside.setTime(inside.getTime() + 60 * 60 * 1000);
        // The departure is cleared first, so a null afterwards shows that the refused date was not
        // stored.
        OrderManager.getInstance().getDraft().setDepartureTime(null);

        card.onDateChanged("", before);
        assertNull("too early", OrderManager.getInstance().getDraft().getDepartureTime());
        card.onDateChanged("", after);
        assertNull("too late", OrderManager.getInstance().getDraft().getDepartureTime());
        card.onDateChanged("", inside);
        // The values are compared in whole seconds, so any loss of milliseconds in storing does
        // not fail the check.
        assertEquals(inside.getTime() / 1000, OrderManager.getInstance().getDraft().getDepartureTime().getTime() / 1000);
    }
}
