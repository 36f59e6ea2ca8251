/* Part of the stand-in server (see StandInServer): what the finish and payment screens ask beyond Payments, on the
 * same cards and payments: unbinding a card, and the client's answer to the bank's question for the amount held on the
 * card of an order payment (authorization type "amount"). */
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class FinishPay {
    private Accounts accounts;
    private Payments payments;

    void register(StandInServer server) {
        accounts = server.accounts;
        payments = server.payments;
        server.on("delete_card", this::deleteCard);
        server.on("confirm_payment_amount", this::confirmAmount);
    }

    private JsonObject deleteCard(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        List<Payments.Card> cards = payments.cardsOf(phone);
        boolean deleted = cards.removeIf(card -> card.id.equals(form.get("card_id")));
        if (!deleted) {
            return StandInServer.error(Payments.NOT_FOUND, "no such card");
        }
        JsonObject data = new JsonObject();
        data.addProperty("deleted", true);
        return StandInServer.ok(data);
    }

    /** The amount must be the amount held; a confirmed hold is held, unless the bank declines the card. */
    private JsonObject confirmAmount(Map<String, String> form) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        Payments.OrderPayment payment = null;
        for (Payments.OrderPayment candidate : payments.orderPayments.values()) {
            if (candidate.transactionId.equals(form.get("transaction_id")) && candidate.phone.equals(phone)) {
                payment = candidate;
            }
        }
        if (payment == null) {
            return StandInServer.error(Payments.NOT_FOUND, "no such payment");
        }
        double amount;
        try {
            amount = Double.parseDouble(form.get("amount").replace(',', '.'));
        } catch (NullPointerException | NumberFormatException e) {
            return StandInServer.error(Payments.BAD_AMOUNT, "bad amount");
        }
        if ("auth_required".equals(payment.status)) {
            if (Math.abs(amount - payment.held) > 0.005) {
                return StandInServer.error(Payments.NOT_CONFIRMED, "wrong amount");
            }
            payment.confirmed = true;
            payment.status = payments.decliningCards.contains(payment.cardId) ? "failed" : "held";
        }
        JsonObject json = new JsonObject();
        json.addProperty("transactionId", payment.transactionId);
        json.addProperty("status", payment.status);
        json.addProperty("amount", String.valueOf("paid".equals(payment.status) ? payment.charged : payment.held));
        JsonObject data = new JsonObject();
        data.add("payment", json);
        return StandInServer.ok(data);
    }
}
