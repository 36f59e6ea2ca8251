package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.openTheMainScreenSignedIn;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.pickAddress;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.tapTheOrderButton;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.offersToOrder;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/** A client orders a car, the server assigns a crew, the client and the driver chat, and the client cancels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActiveOrderTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** From the app's start: builds an order, orders it and opens the active order screen it leads to. */
    static SelectCrewActivity orderACar(StandInServerRule stand) throws Exception {
        return orderACarOnScreen(stand).get();
    }

    /** As orderACar, with the screen's controller, for a client who leaves the app and comes back. */
    static ActivityController<SelectCrewActivity> orderACarOnScreen(StandInServerRule stand) throws Exception {
        MainActivity main = openTheMainScreenSignedIn(stand.server);
        pickAddress(main, R.id.departure_address_view, "Main Street 5");
        pickAddress(main, R.id.arrival_address_views, "Park Avenue 10");
        waitFor("the price", () -> offersToOrder(main));
        tapTheOrderButton(main);
        Intent started = InitialActivityTest.nextStarted(main);
        assertNotNull("the order button opens the active order", started);
        assertEquals(SelectCrewActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class, started).setup();
        settle();
        return screen;
    }

    /** The texts of the shown text views under root, one string. */
    static String shownText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** The order as the server and the app have it, and what the screen shows: for a failure's message. */
    String describe(SelectCrewActivity screen, long id) {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order =
                ru.zenrenix.taxophone.order_flow.OrderManager.getInstance().getCurrentOrder();
        return "server state " + stand.server.orders.stateOf(id) + "; app state "
                + (order != null ? order.getState() : null) + "; shown:\n" + shownText(screen.getWindow().getDecorView());
    }

    /** Taps the button of the order control panel with this id. */
    static void tapControl(SelectCrewActivity screen, int buttonId, int clickableId) {
        View button = screen.findViewById(buttonId);
        assertNotNull("the control button is there", button);
        assertEquals("the control button shows", View.VISIBLE, button.getVisibility());
        button.findViewById(clickableId).performClick();
    }

    /** The dialog fragment shown now, or null. */
    static DialogFragment shownDialog(SelectCrewActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private void waitOrExplain(String what, SelectCrewActivity screen, long id, BooleanSupplier condition)
            throws InterruptedException {
        try {
            waitFor(what, condition);
        } catch (AssertionError e) {
            throw new AssertionError(what + ": " + describe(screen, id), e);
        }
    }

    /** Chat, then a message written and sent by finger, until the server has it. */
    private void writeToTheDriver(SelectCrewActivity screen, long id) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.chat_button_clickable));
        waitOrExplain("the chat", screen, id, () -> root.findViewById(R.id.chat_send) != null
                && root.findViewById(R.id.chat_send).isShown() && root.findViewById(R.id.chat_send).isEnabled());
        ((EditText) root.findViewById(R.id.chat_input)).setText("I am at the gate");
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.chat_send));
        waitOrExplain("the message sent", screen, id, () -> stand.server.messages.chats.containsKey(id));
    }

    @Test
    public void followsTheOrderChatsAndCancels() throws Exception {
        stand.server.orders.selfDriving = false;
        // the service lets its clients and drivers write to each other
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_connect_client_and_driver", true);
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        assertEquals("new", stand.server.orders.stateOf(id));
        assertTrue(shownText(root).contains(screen.getString(R.string.tariff_increased_dialog_cancel_btn)));
        InitialActivityTest.screenshot(screen, "active_order_search");

        // the dispatcher gives the order to a crew: the screen shows the car
        stand.server.orders.assignCrew(id);
        waitOrExplain("the crew", screen, id, () -> shownText(root).contains("A123BC"));
        InitialActivityTest.screenshot(screen, "active_order_crew");

        // the client writes to the driver, and the driver answers
        tapControl(screen, R.id.chat_button, R.id.chat_button_clickable);
        settle();
        waitOrExplain("the chat", screen, id, () -> root.findViewById(R.id.chat_input) != null
                && root.findViewById(R.id.chat_input).isShown() && root.findViewById(R.id.chat_input).isEnabled());
        EditText input = root.findViewById(R.id.chat_input);
        input.setText("I am at the gate");
        root.findViewById(R.id.chat_send).performClick();
        waitOrExplain("the message sent", screen, id, () -> stand.server.messages.chats.containsKey(id));
        assertEquals("I am at the gate", stand.server.messages.chats.get(id).get(0));
        stand.server.messages.addMessage(id, "Coming in two minutes");
        waitOrExplain("the driver's answer", screen, id, () -> shownText(root).contains("Coming in two minutes"));
        assertTrue(shownText(root).contains("I am at the gate"));
        InitialActivityTest.screenshot(screen, "active_order_chat");
        OrderCreationTest.find(root, ChatView.class).findViewById(R.id.top_bar_back_button_image_view).performClick();
        settle();

        // the client cancels: a cancel that costs nothing ends the order at once, and the screen closes
        tapControl(screen, R.id.order_cancel_button, R.id.order_button_clickable_back);
        waitOrExplain("the cancel", screen, id, () -> "aborted".equals(stand.server.orders.stateOf(id)) && screen.isFinishing());
        assertTrue(stand.server.orders.orders.get(id).closed);
    }

    /** The phone row lies below the pulled-up details: the finger scrolls them and a tap on it opens its editor. */
    @Test
    public void aFingerScrollsTheDetailsToThePhoneRow() throws Exception {
        stand.server.orders.selfDriving = false;
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_update_order", true);
        SelectCrewActivity screen = orderACar(stand);
        View root = screen.getWindow().getDecorView();
        OrderEditTest.pullUp(screen.findViewById(R.id.draggable_container));
        OrderEditTest.pullUp(root);
        CrewChoiceTest.tapAtCentre(root.findViewById(R.id.phone_clickable));
        settle();
        assertTrue("the phone editor:\n" + shownText(root), root.findViewById(R.id.phone_input).isShown());
    }

    /** The client pulls the details up and the crew sets off to the pickup: the details stay where they are. */
    @Test
    public void thePulledUpDetailsStayWhileTheCrewDrives() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        stand.server.orders.assignCrew(id);
        waitOrExplain("the crew", screen, id, () -> shownText(root).contains("A123BC"));
        OrderEditTest.pullUp(screen.findViewById(R.id.draggable_container));
        View status = root.findViewById(R.id.detail_status_message);
        int[] at = new int[2];
        status.getLocationOnScreen(at);
        int top = at[1];
        // updates of the assigned order come in, then the crew sets off
        for (int i = 0; i < 15; i++) {
            settle();
        }
        stand.server.orders.moveTo(id, "moving_to_source_address");
        waitOrExplain("on its way", screen, id, () -> shownText(root).contains("on its way"));
        // some more updates of the order come in
        for (int i = 0; i < 15; i++) {
            settle();
        }
        assertTrue("the details stay", status.isShown());
        status.getLocationOnScreen(at);
        assertEquals("the status row stays", top, at[1]);
        assertTrue("no blank band above", root.findViewById(R.id.available_crews_info_view).getVisibility() != View.VISIBLE);
    }

    /** The server assigns a crew to the order, then sends it to the pickup: the screen shows it on its way. */
    private void crewOnItsWay(SelectCrewActivity screen, long id) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        stand.server.orders.assignCrew(id);
        waitOrExplain("the crew", screen, id, () -> shownText(root).contains("A123BC"));
        stand.server.orders.moveTo(id, "moving_to_source_address");
        waitOrExplain("on its way", screen, id, () -> shownText(root).contains("on its way"));
    }

    /** A finger drags the pulled-up sheet down from its top to the bottom of the screen. */
    static void pullDown(View panel) throws InterruptedException {
        long start = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, 150, 0));
        for (int y = 200; y <= 1100; y += 50) {
            panel.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, 300, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(start, start + 1150, MotionEvent.ACTION_UP, 300, 1100, 0));
        settle();
    }

    /**
     * The crew is on its way: the client pulls the details up and down again, then up again and presses Back. Each time
     * the sheet comes back as it was, with the whole crew card above the buttons and the menu button.
     */
    @Test
    public void thePulledUpDetailsComeDownToTheCrewCard() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        crewOnItsWay(screen, id);
        settle();
        View card = root.findViewById(R.id.available_crews_info_view);
        int[] at = new int[2];
        card.getLocationInWindow(at);
        int top = at[1], height = card.getHeight();
        View panel = screen.findViewById(R.id.draggable_container);

        OrderEditTest.pullUp(panel);
        pullDown(panel);
        InitialActivityTest.screenshot(screen, "active_order_pulled_down");
        assertTrue("the crew card:\n" + shownText(root), card.isShown());
        card.getLocationInWindow(at);
        assertEquals("the card where it was", top, at[1]);
        assertEquals("the whole card", height, card.getHeight());
        assertTrue("the menu button", root.findViewById(R.id.taxi_company_logo).isShown());

        OrderEditTest.pullUp(panel);
        screen.onBackPressed();
        settle();
        assertTrue("the crew card after Back:\n" + shownText(root), card.isShown() && card.getAlpha() == 1f);
        assertFalse("no details", root.findViewById(R.id.order_detail_view).isShown());
        assertTrue("the menu button after Back", root.findViewById(R.id.taxi_company_logo).isShown());
    }

    /** While the service still searches for a car the client pulls the order's details up and cancels for free. */
    @Test
    public void aFreeCancelWhileSearchingClosesTheScreen() throws Exception {
        stand.server.orders.selfDriving = false;
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        OrderEditTest.pullUp(screen.findViewById(R.id.draggable_container));
        tapControl(screen, R.id.order_cancel_button, R.id.order_button_clickable_back);
        waitOrExplain("the cancel", screen, id, () -> "aborted".equals(stand.server.orders.stateOf(id)) && screen.isFinishing());
    }

    /** A crew on its way, the client writes to the driver and goes back: the sheet shows the status and the crew card again. */
    @Test
    public void theStatusAndTheCrewShowAfterTheChat() throws Exception {
        stand.server.orders.selfDriving = false;
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_connect_client_and_driver", true);
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        crewOnItsWay(screen, id);
        writeToTheDriver(screen, id);
        CrewChoiceTest.tapAtCentre(OrderCreationTest.find(root, ChatView.class).findViewById(R.id.top_bar_back_button_image_view));
        settle();
        InitialActivityTest.screenshot(screen, "active_order_after_chat");
        assertTrue("the status shows", seen(root.findViewById(R.id.status_message)));
        assertTrue("the crew card shows", seen(root.findViewById(R.id.crews_info_view)));
    }

    /** The crew sets off before the app ever sees it assigned: the crew card shows whole and the client writes to the driver. */
    @Test
    public void aCrewFirstSeenOnItsWayShowsWholeAndChats() throws Exception {
        stand.server.orders.selfDriving = false;
        stand.server.config.settings(standin.Config.GROUP).addProperty("use_connect_client_and_driver", true);
        SelectCrewActivity screen = orderACar(stand);
        long id = stand.server.orders.lastOrderId();
        View root = screen.getWindow().getDecorView();
        synchronized (stand.server) { // between two polls
            stand.server.orders.assignCrew(id);
            stand.server.orders.moveTo(id, "moving_to_source_address");
        }
        waitOrExplain("on its way", screen, id, () -> shownText(root).contains("A123BC") && shownText(root).contains("on its way"));
        settle();
        InitialActivityTest.screenshot(screen, "active_order_first_seen_on_its_way");
        for (int part : new int[] {R.id.crew_info_image, R.id.crew_number}) { // the car and its plate
            View view = root.findViewById(part);
            Rect shown = new Rect();
            assertTrue("the whole crew card:\n" + shownText(root), seen(view) && view.getGlobalVisibleRect(shown)
                    && shown.height() == view.getHeight());
        }
        writeToTheDriver(screen, id);
    }

    /** The client leaves the app and comes back: the orders button counts the client's one order. */
    @Test
    public void theOrdersButtonCountsTheOrders() throws Exception {
        stand.server.orders.selfDriving = false;
        ActivityController<SelectCrewActivity> controller = orderACarOnScreen(stand);
        controller.pause().stop().restart().start().resume();
        settle();
        View badge = controller.get().findViewById(R.id.orders_count);
        assertTrue("the orders button", badge.isShown());
        assertEquals("1", ((TextView) badge).getText().toString());
    }

    /** The view is shown, no view up its chain is transparent, and some of it lies on the screen. */
    static boolean seen(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getAlpha() < 1f) {
                return false;
            }
        }
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }
}
