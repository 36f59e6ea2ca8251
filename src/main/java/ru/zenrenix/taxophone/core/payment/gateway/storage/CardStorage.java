package ru.zenrenix.taxophone.core.payment.gateway.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * The client's bank cards as last loaded, kept on the device (JSON in the preferences
 * "payment_cards") so that they are there at the next start. A card is the same card when its id
 * is the same.
 */
public class CardStorage {

    private static final String PREFERENCES = "payment_cards";
    private static final String CARDS = "cards";

    private static final Gson gson = new Gson();

    private static SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The stored cards; empty when none are stored */
    public static synchronized List<PaymentCard> getCards() {
        String json = preferences().getString(CARDS, null);
        List<PaymentCard> cards = json == null ? null
                : gson.fromJson(json, new TypeToken<List<PaymentCard>>() { }.getType());
        return cards != null ? cards : new ArrayList<>();
    }

    public static synchronized void saveCards(List<PaymentCard> cards) {
        preferences().edit().putString(CARDS, gson.toJson(cards != null ? cards : new ArrayList<PaymentCard>())).apply();
    }

    /** Adds the card, or replaces the stored card with its id */
    public static synchronized void putCard(PaymentCard card) {
        List<PaymentCard> cards = getCards();
        int index = indexOf(cards, card);
        if (index >= 0) {
            cards.set(index, card);
        } else {
            cards.add(card);
        }
        saveCards(cards);
    }

    /** Replaces the stored card with its id; a card not stored is left out */
    public static synchronized void updateCard(PaymentCard card) {
        List<PaymentCard> cards = getCards();
        int index = indexOf(cards, card);
        if (index >= 0) {
            cards.set(index, card);
            saveCards(cards);
        }
    }

    public static synchronized void clear() {
        preferences().edit().clear().apply();
    }

    /**
     * The code of the stored cards: it changes whenever a card is added or removed, so a load can
     * tell whether the server's cards differ from these.
     */
    public static int getPaymentCode() {
        return getPaymentCode(getCards());
    }

    /** The code of these cards, computed as getPaymentCode() computes it for the stored ones */
    public static int getPaymentCode(List<PaymentCard> cards) {
        StringBuilder ids = new StringBuilder();
        if (cards != null) {
            for (PaymentCard card : cards) {
                ids.append(card.getId()).append(',');
            }
        }
        return ids.toString().hashCode();
    }

    private static int indexOf(List<PaymentCard> cards, PaymentCard card) {
        for (int i = 0; i < cards.size(); i++) {
            String id = cards.get(i).getId();
            if (id != null && id.equals(card.getId())) {
                return i;
            }
        }
        return -1;
    }
}
