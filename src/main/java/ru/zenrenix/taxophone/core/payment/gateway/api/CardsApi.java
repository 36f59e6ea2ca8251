package ru.zenrenix.taxophone.core.payment.gateway.api;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.payment.gateway.storage.CardStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentMethod;

/**
 * The client's bank cards at the payment gateway, through the service's server: the bound cards
 * (get_cards: {"cards": [...]}), binding a new card on the gateway's card form
 * (start_card_binding, then finish_card_binding once the form is done: {"card": {...}}), and
 * processing a bound card for payments (process_card: {"processed": bool}) and unbinding a card
 * (delete_card: {"deleted": bool}). Every call blocks.
 */
public class CardsApi {

    /** How often a waiting load asks for the cards again */
    private static final long LOAD_INTERVAL_MS = 3000;

    private static final Gson gson = new Gson();

    private static JsonObject requestData(String method, Object... fields) throws IOException {
        return ZenreNixApi.getInstance().requestData(method, fields);
    }

    private static String token() {
        return AuthManager.getInstance().getSavedUserId();
    }

    private static List<PaymentCard> requestCards() throws IOException {
        JsonObject data = requestData("get_cards", "auth_token", token());
        List<PaymentCard> cards = gson.fromJson(data.get("cards"), new TypeToken<List<PaymentCard>>() { }.getType());
        return cards != null ? cards : new ArrayList<>();
    }

    /** The stored cards, or, when none are stored or forceReload is set, the server's */
    public static List<PaymentCard> getCards(boolean forceReload) throws IOException {
        if (!forceReload) {
            List<PaymentCard> stored = CardStorage.getCards();
            if (!stored.isEmpty()) {
                return stored;
            }
        }
        return requestCards();
    }

    /**
     * Waits up to timeoutMs for the server's cards to differ from the cards of paymentCode (see
     * CardStorage.getPaymentCode), asking every few seconds. Gives the last cards loaded and
     * whether they differ, i.e. whether they are to be stored.
     */
    public static Pair<List<PaymentCard>, Boolean> loadCards(int paymentCode, long timeoutMs) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<PaymentCard> cards = requestCards();
            boolean changed = CardStorage.getPaymentCode(cards) != paymentCode;
            if (changed || System.currentTimeMillis() + LOAD_INTERVAL_MS > deadline) {
                return new Pair<>(cards, changed);
            }
            Thread.sleep(LOAD_INTERVAL_MS);
        }
    }

    /**
     * Starts binding a card: the gateway's binding, with the address of its card form and the
     * address the form returns to when it is done.
     */
    public static PaymentMethod getBindingMethod(CardForGate card) throws IOException {
        JsonObject data = requestData("start_card_binding", "auth_token", token());
        return gson.fromJson(data.get("card"), CardForGate.class);
    }

    /** Ends the binding once its form is done: the card bound, or null when none was */
    public static PaymentCard bindCard(CardForGate card, String transactionId) throws IOException {
        JsonObject data = requestData("finish_card_binding", "auth_token", token(),
                "binding_id", card.getId(), "transaction_id", transactionId);
        return gson.fromJson(data.get("card"), PaymentCard.class);
    }

    /** Unbinds the card from the client; true once the server has removed it */
    public static Boolean deleteCard(String cardId) throws IOException {
        JsonObject data = requestData("delete_card", "auth_token", token(), "card_id", cardId);
        return data.has("deleted") && data.get("deleted").getAsBoolean();
    }

    /** Makes the bound card the one the client pays with; true once the server has done so */
    public static Boolean process(String cardId) throws IOException {
        JsonObject data = requestData("process_card", "auth_token", token(), "card_id", cardId);
        return data.has("processed") && data.get("processed").getAsBoolean();
    }
}
