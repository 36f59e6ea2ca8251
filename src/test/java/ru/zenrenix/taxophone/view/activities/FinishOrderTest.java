package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.find;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.settle;
import static ru.zenrenix.taxophone.view.activities.OrderCreationTest.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.fragments.dialogs.AddDriverToWhiteDialog;
import ru.zenrenix.taxophone.fragments.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.fragments.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivityTest;
import ru.zenrenix.taxophone.view.view.PaymentOptionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import standin.Orders;
import standin.Payments;
import standin.StandInServer;

/**
 * The ride is over: the client pays for it by a saved card (with the bank's confirmation), is offered to share and rate
 * the app, rates the ride with a remark and a comment and keeps the driver among the favourites.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FinishOrderTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /**
     * The signed-in client's order that the crew is driving, as the server has it; the app follows it as its current
     * order, and the next state the server gives is the calculated cost (calc_completed).
     */
    static Orders.Order rideOf(StandInServer server, long id, double cost, String paySystem) {
        Orders.Order order = new Orders.Order();
        order.id = id;
        order.owner = AuthManager.getInstance().getSavedUserId();
        order.state = "client_inside";
        order.stops = new JsonArray();
        order.stops.add(point("Main Street, 5", 55.7520, 37.6212));
        order.stops.add(point("Park Avenue, 10", 55.7600, 37.6100));
        order.createTime = "20260101120000";
        order.cost = cost;
        order.crewTypeId = 1;
        order.crew = server.orders.crews.get(0).getAsJsonObject().deepCopy();
        order.paySystem = paySystem;
        server.orders.orders.put(id, order);
        OrderManager.getInstance().loadOrder(id).blockingGet();
        return order;
    }

    private static JsonObject point(String address, double lat, double lon) {
        JsonObject point = new JsonObject();
        point.addProperty("address", address);
        point.addProperty("lat", lat);
        point.addProperty("lon", lon);
        return point;
    }

    static ActivityController<FinishOrderActivity> finishScreen;

    /** Opens the finish screen as the active order's screen does when the ride ends. */
    static FinishOrderActivity openTheFinishScreen(Activity from) throws InterruptedException {
        FinishOrderActivity.start(from);
        Intent next = InitialActivityTest.nextStarted(from);
        assertNotNull("the finish screen opens", next);
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
        finishScreen = Robolectric.buildActivity(FinishOrderActivity.class, next).setup();
        return finishScreen.get();
    }

    /** The screens the activity starts, up to the one of this class (null when it starts none). */
    static Intent startedUpTo(Activity activity, Class<?> screen) throws InterruptedException {
        for (Intent next = InitialActivityTest.nextStarted(activity); next != null; next = InitialActivityTest.nextStarted(activity)) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    static View content(Activity activity) {
        return activity.findViewById(R.id.finish_order_content_container);
    }

    /** The clickable area of the payment row that shows this text. */
    static View rowWithText(View root, String text) {
        View row = textView(root, text);
        while (row != null && !(row instanceof PaymentOptionView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        return row != null ? row.findViewById(R.id.item_payment_options_view) : null;
    }

    static TextView textView(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = textView(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void tapFooter(View completion) {
        CrewChoiceTest.tapAtCentre(completion.findViewById(R.id.finish_order_comment_and_button));
    }

    /** A ride of this cost ends and the client pays it on the finish screen by a saved card, confirmed on the bank's page. */
    static FinishOrderActivity payARideByCard(StandInServer server, long id, double cost) throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(server);
        server.payments.newCard(server.accounts.phoneOf(AuthManager.getInstance().getSavedUserId()), "4111111111111111");
        rideOf(server, id, cost, "CARD");
        server.orders.finish(id);
        OrderManager.getInstance().loadOrder(id).blockingGet();
        FinishOrderActivity finish = openTheFinishScreen(main);
        waitFor("the saved card", () -> rowWithText(content(finish), "•••• 1111") != null);
        CrewChoiceTest.tapAtCentre(rowWithText(content(finish), "•••• 1111"));
        settle();
        CrewChoiceTest.tapAtCentre(finish.findViewById(R.id.pay_button));
        confirmOnTheBanksPage(finish, InitialActivityTest.nextStarted(finish));
        waitFor("the paid ride's completion view", () -> find(content(finish), FinishOrderCompletionView.class) != null);
        return finish;
    }

    /** The client confirms the payment on the bank's page that the app opened. */
    static void confirmOnTheBanksPage(FinishOrderActivity finish, Intent page) throws Exception {
        assertEquals(PaymentAuthActivity.class.getName(), page.getComponent().getClassName());
        try (InputStream in = new URL(PaymentManager.getInstance().getConfirmationPath()).openStream()) {
            in.readAllBytes();
        }
        shadowOf(finish).receiveResult(page, Activity.RESULT_OK, null);
    }

    @Test
    public void paysBySavedCardAndRatesTheRide() throws Exception {
        // the service keeps lists of favourite drivers
        stand.server.config.settings(standin.Config.GROUP).addProperty("crew_list_enabled", true);
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        String phone = stand.server.accounts.phoneOf(AuthManager.getInstance().getSavedUserId());
        Payments.Card card = stand.server.payments.newCard(phone, "4111111111111111");
        Orders.Order order = rideOf(stand.server, 5001, 250, "CARD");
        // the dispatcher finishes the ride, not yet paid; the active order's screen opens the finish screen on it
        stand.server.orders.finish(5001);
        OrderManager.getInstance().loadOrder(5001).blockingGet();

        FinishOrderActivity finish = openTheFinishScreen(main);
        waitFor("the saved card among the ways to pay", () -> find(content(finish), FinishOrderPaymentOptionsView.class) != null
                && rowWithText(content(finish), "•••• 1111") != null);
        rowWithText(content(finish), "•••• 1111").performClick();
        settle();
        InitialActivityTest.screenshot(finish, "finish_payment_options");
        finish.findViewById(R.id.pay_button).performClick();

        Intent page = InitialActivityTest.nextStarted(finish);
        assertNotNull("the bank's page opens", page);
        confirmOnTheBanksPage(finish, page);
        waitFor("the paid ride's completion view", () -> find(content(finish), FinishOrderCompletionView.class) != null);
        Payments.OrderPayment payment = stand.server.payments.orderPayments.get("5001");
        assertEquals("paid", payment.status);
        assertEquals(card.id, payment.cardId);
        assertEquals(250, payment.charged, 0.001);

        View completion = find(content(finish), FinishOrderCompletionView.class);
        // after the paid ride (half a second on) the client is offered to share the app, and back from sharing, to rate it
        settle();
        assertNotNull("sharing after the ride", startedUpTo(finish, SharingActivity.class));
        finishScreen.pause().resume();
        settle();
        RateAppDialog rateApp = (RateAppDialog) finish.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG");
        assertNotNull("rate the app", rateApp);
        rateApp.getView().findViewById(R.id.dialog_negative_button).performClick();
        settle();
        ((RatingBar) completion.findViewById(R.id.finish_order_rating)).setRating(5f);
        RecyclerView chips = completion.findViewById(R.id.choice_recycler);
        waitFor("the chips", () -> chips.getChildCount() > 0);
        View chip = chips.getChildAt(0);
        String chipText = ((TextView) chip.findViewById(R.id.choice)).getText().toString();
        chip.performClick();
        // five stars offer to keep the driver among the favourites
        View favourite = completion.findViewById(R.id.universal_button);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        favourite.performClick();
        settle();
        AddDriverToWhiteDialog addToFavourites = (AddDriverToWhiteDialog) finish.getSupportFragmentManager()
                .findFragmentByTag("ADD_DRIVER_TO_WHITE_DIALOG_TAG");
        assertNotNull(addToFavourites);
        addToFavourites.getView().findViewById(R.id.dialog_positive_button).performClick();
        settle();
        CrewChoiceTest.tapAtCentre(completion.findViewById(R.id.finish_order_comment_link));
        settle();
        ((EditText) completion.findViewById(R.id.order_comment)).setText("Thanks for the ride");
        // the comment screen hides OK; its back arrow keeps the comment
        CrewChoiceTest.tapAtCentre(completion.findViewById(R.id.top_bar_back_button_image_view));
        settle();
        InitialActivityTest.screenshot(finish, "finish_rated");
        tapFooter(completion);

        waitFor("the feedback at the server", () -> order.closed);
        assertEquals(5, order.rating);
        assertEquals(chipText + "(Thanks for the ride)", order.feedback);
        assertEquals("favourite", order.crew.get("status").getAsString());
        assertNotNull("back to the main screen", startedUpTo(finish, MainActivity.class));
    }

    /**
     * After the card payment the finish screen is made again twice (as when the phone turns): the second one books the
     * card's amount again, which the service refuses, and the ride stays paid.
     */
    @Test
    public void aRidePaidByCardStaysPaid() throws Exception {
        payARideByCard(stand.server, 5001, 250);

        finishScreen.recreate();
        settle();
        FinishOrderActivity again = finishScreen.recreate().get();
        settle();
        settle();
        assertNull("no payment asked again", find(content(again), FinishOrderPaymentOptionsView.class));
        assertNotNull(find(content(again), FinishOrderCompletionView.class));
        Payments.OrderPayment payment = stand.server.payments.orderPayments.get("5001");
        assertEquals("paid", payment.status);
        assertEquals(250, payment.charged, 0.001);
    }

    /** The phone turns while the client is asked to rate the app: "Rate" on the dialog brought back reaches the screen. */
    @Test
    public void ratesTheAppAfterTheScreenTurns() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        rideOf(stand.server, 5002, 300, null);
        openTheFinishScreen(main);
        settle();
        FinishOrderActivity again = finishScreen.recreate().get();
        settle();
        RateAppDialog rateApp = (RateAppDialog) again.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG");
        assertEquals("one rate dialog", 1, again.getSupportFragmentManager().getFragments().stream().filter(RateAppDialog.class::isInstance).count());
        CrewChoiceTest.tapAtCentre(rateApp.getView().findViewById(R.id.dialog_positive_button));
        assertFalse("the dialog closes", rateApp.isShowing());
        assertFalse("rated: the app asks no more", AppConfig.getInstance().isRateAppEnabled());
    }

    private static CardAuthDialog amountDialog(FinishOrderActivity finish) {
        return (CardAuthDialog) finish.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG");
    }

    /** The client answers the bank's question for the amount held on the card with this amount. */
    private static void enterTheAmount(FinishOrderActivity finish, String amount) throws InterruptedException {
        waitFor("the bank asks for the amount", () -> amountDialog(finish) != null);
        View dialog = amountDialog(finish).getView();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(amount);
        CrewChoiceTest.tapAtCentre(dialog.findViewById(R.id.dialog_positive_button));
    }

    /**
     * The bank checks the card by the amount held: a wrong amount is refused; asked again, the phone turns, one dialog
     * asks, and the right amount pays for the ride.
     */
    @Test
    public void paysByACardCheckedByTheAmount() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        String phone = stand.server.accounts.phoneOf(AuthManager.getInstance().getSavedUserId());
        stand.server.payments.amountCheckedCards.add(stand.server.payments.newCard(phone, "4111111111111111").id);
        rideOf(stand.server, 5001, 250, "CARD");
        stand.server.orders.finish(5001);
        OrderManager.getInstance().loadOrder(5001).blockingGet();
        FinishOrderActivity finish = openTheFinishScreen(main);
        waitFor("the saved card", () -> rowWithText(content(finish), "•••• 1111") != null);
        CrewChoiceTest.tapAtCentre(rowWithText(content(finish), "•••• 1111"));
        settle();
        CrewChoiceTest.tapAtCentre(finish.findViewById(R.id.pay_button));
        enterTheAmount(finish, "100");
        waitFor("the wrong amount refused", () -> finish.getString(R.string.activity_finish_order_payment_error)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("auth_required", stand.server.payments.orderPayments.get("5001").status);

        CrewChoiceTest.tapAtCentre(finish.findViewById(R.id.pay_button));
        waitFor("the bank asks again", () -> amountDialog(finish) != null);
        FinishOrderActivity again = finishScreen.recreate().get();
        settle();
        settle();
        assertEquals("one amount dialog", 1, again.getSupportFragmentManager().getFragments().stream()
                .filter(CardAuthDialog.class::isInstance).count());
        enterTheAmount(again, "250");
        waitFor("the paid ride's completion view", () -> find(content(again), FinishOrderCompletionView.class) != null);
        Payments.OrderPayment payment = stand.server.payments.orderPayments.get("5001");
        assertEquals("paid", payment.status);
        assertEquals(250, payment.charged, 0.001);
    }

    /** The phone's connection is lost (the server out of reach) or comes back (the network it had). */
    private void connection(FinishOrderActivity finish, NetworkInfo network) {
        RuntimeEnvironment.getApplication().getSharedPreferences(ZenreNixApi.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ZenreNixApi.BASE_URL, network != null ? stand.server.baseUrl() : "http://localhost:1/").commit();
        ConnectivityManager manager = finish.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (network != null) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
    }

    /** The connection drops while the client confirms the card payment on the bank's page; once it is back the ride is paid. */
    @Test
    public void aCardPaymentConfirmedOfflineIsChargedOnceTheConnectionIsBack() throws Exception {
        MainActivity main = OrderCreationTest.openTheMainScreenSignedIn(stand.server);
        stand.server.payments.newCard(stand.server.accounts.phoneOf(AuthManager.getInstance().getSavedUserId()), "4111111111111111");
        rideOf(stand.server, 5005, 146, "CARD");
        stand.server.orders.finish(5005);
        OrderManager.getInstance().loadOrder(5005).blockingGet();
        FinishOrderActivity finish = openTheFinishScreen(main);
        waitFor("the saved card", () -> rowWithText(content(finish), "•••• 1111") != null);
        CrewChoiceTest.tapAtCentre(rowWithText(content(finish), "•••• 1111"));
        settle();
        CrewChoiceTest.tapAtCentre(finish.findViewById(R.id.pay_button));
        Intent page = startedUpTo(finish, PaymentAuthActivity.class);
        NetworkInfo network = finish.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        finishScreen.pause().stop();
        connection(finish, null);
        finishScreen.restart();
        confirmOnTheBanksPage(finish, page);
        finishScreen.resume();
        waitFor("no connection", () -> textView(finish.getWindow().getDecorView(), "No internet connection") != null);
        settle();

        connection(finish, network);
        waitFor("the paid ride's completion view", () -> find(content(finish), FinishOrderCompletionView.class) != null);
        assertNull("the line hides", textView(finish.getWindow().getDecorView(), "No internet connection"));
        Payments.OrderPayment payment = stand.server.payments.orderPayments.get("5005");
        assertEquals("paid", payment.status);
        assertEquals(146, payment.charged, 0.001);
    }
}
