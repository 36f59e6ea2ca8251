/* Part of the stand-in server (see StandInServer): the bank cards bound to each phone, binding a card through the
 * gateway's card form, card payments of orders (a hold, then a charge), payments at once (of an order, a tip or a
 * top-up of the balance) and Google Pay payments. A card payment waits for the client's confirmation on the bank's
 * page (WAITING_CONFIRM) and becomes SUCCESS or FAILED when the app next asks for its status; an order hold on a card
 * of amountCheckedCards waits instead for the amount held (FinishPay). The pages are paths of
 * this server (card_form/{binding}, confirm_payment/{payment}); opening one (a GET or POST, optional form field
 * "pan" for the card number) is the client's confirmation. A top-up adds to the balance of the phone's person. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Payments {
    public static final int NOT_FOUND = 140;
    public static final int BAD_AMOUNT = 141;
    public static final int CARDS_LIMIT = 142;
    public static final int NOT_CONFIRMED = 143;
    public static final int GOOGLE_PAY_DISABLED = 144;
    public static final int ALREADY_PAID = 145;

    /**
     * A card bound to a phone. Its id is the binding's UUID (the app pays tips by it); its cardId is the gateway's
     * number of the card, digits only (the app tops up the balance by it). Either one names the card in a request.
     */
    public static class Card {
        public String id;
        public String cardId;
        public String phone;
        public String pan;
        public boolean processed;

        JsonObject toJson() {
            String last = pan.substring(Math.max(0, pan.length() - 4));
            String system = pan.startsWith("4") ? "visa" : pan.startsWith("5") ? "mastercard" : "card";
            JsonObject card = new JsonObject();
            card.addProperty("id", id);
            card.addProperty("cardId", cardId);
            card.addProperty("title", "•••• " + last);
            card.addProperty("name", ("visa".equals(system) ? "Visa" : "mastercard".equals(system) ? "Mastercard" : "Card")
                    + " •••• " + last);
            card.addProperty("paymentSystem", system);
            return card;
        }
    }

    /** A payment at once: kind "order", "tips" or "top_up". */
    public static class Transaction {
        public String id;
        public String phone;
        public String kind;
        public String orderId;
        public String cardId;
        public double amount;
        public boolean googlePay;
        public String status;
        public boolean confirmed;
    }

    /** The card payment of an order: status created, auth_required, held, paid or failed. */
    public static class OrderPayment {
        public String transactionId;
        public String orderId;
        public String phone;
        public String cardId;
        public double held;
        public double charged;
        public String status;
        public boolean confirmed;
    }

    /** The most cards a phone may bind. */
    public int maxCards = 5;
    /** The largest amount of one payment. */
    public double maxAmount = 50000;
    /** Whether card payments wait for the client's confirmation on the bank's page (3-D Secure). */
    public boolean confirmationRequired = true;
    /** Whether the merchant takes Google Pay. */
    public boolean googlePayEnabled = true;
    /** Cards (ids) whose payments the bank declines. */
    public final Set<String> decliningCards = new HashSet<>();
    /** Cards (ids) whose order holds the bank checks by the amount held (authType "amount"), not on its page. */
    public final Set<String> amountCheckedCards = new HashSet<>();

    /** The cards of each phone, in the order they were bound. */
    public final Map<String, List<Card>> cards = new HashMap<>();
    /** The card bindings by id; the value is the card once its form is done, else null. */
    public final Map<String, Card> bindings = new HashMap<>();
    private final Map<String, String> bindingPhones = new HashMap<>();
    public final Map<String, Transaction> transactions = new LinkedHashMap<>();
    public final Map<String, OrderPayment> orderPayments = new LinkedHashMap<>();
    private final Map<String, String> paymentTokens = new HashMap<>();
    /** The cards of Google Pay transactions that carry a token, by transaction id: the order is held on them. */
    public final Map<String, Card> googlePayCards = new HashMap<>();

    private int nextId = 1;
    private StandInServer server;
    private Accounts accounts;
    private Clients clients;

    void register(StandInServer server) {
        this.server = server;
        accounts = server.accounts;
        clients = server.clients;
        server.on("get_cards", form -> withPhone(form, this::getCards));
        server.on("start_card_binding", form -> withPhone(form, this::startCardBinding));
        server.on("finish_card_binding", form -> withPhone(form, this::finishCardBinding));
        server.on("process_card", form -> withPhone(form, this::processCard));
        server.on("get_payment_token", form -> withPhone(form, this::getPaymentToken));
        server.on("top_up", form -> withPhone(form, (phone, f) -> createTransaction(phone, f, "top_up")));
        server.on("create_cashless_payment", form -> withPhone(form, (phone, f) -> createTransaction(phone, f, "order")));
        server.on("create_tips_payment", form -> withPhone(form, (phone, f) -> createTransaction(phone, f, "tips")));
        server.on("get_transaction_status", form -> withPhone(form, this::getTransactionStatus));
        server.on("hold_payment", form -> withPhone(form, this::holdPayment));
        server.on("charge_payment", form -> withPhone(form, this::chargePayment));
        server.on("get_order_payment", form -> withPhone(form, this::getOrderPayment));
        server.on("get_card_payment", form -> withPhone(form, this::getCardPayment));
        server.on("get_payment_result", form -> withPhone(form, this::getPaymentResult));
        server.on("gpay_is_ready", form -> withPhone(form, this::googlePayReady));
        server.on("gpay_check_status", form -> withPhone(form, this::googlePayStatus));
        server.on("gpay_create_transaction", form -> withPhone(form, this::googlePayTransaction));
        server.on("gpay_pay", form -> withPhone(form, this::googlePayPay));
    }

    private interface PhoneMethod {
        JsonObject answer(String phone, Map<String, String> form);
    }

    private JsonObject withPhone(Map<String, String> form, PhoneMethod method) {
        String phone = accounts.phoneOf(form.get("auth_token"));
        if (phone == null) {
            return StandInServer.error(Accounts.INVALID_SESSION, "invalid session");
        }
        return method.answer(phone, form);
    }

    /** The cards bound to the phone. */
    public List<Card> cardsOf(String phone) {
        return cards.computeIfAbsent(phone, p -> new ArrayList<>());
    }

    private Card cardOf(String phone, String cardId) {
        for (Card card : cardsOf(phone)) {
            if (card.id.equals(cardId) || card.cardId.equals(cardId)) {
                return card;
            }
        }
        Card googlePay = googlePayCards.get(cardId);
        return googlePay != null && googlePay.phone.equals(phone) ? googlePay : null;
    }

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    /** A new card of the phone, with a fresh UUID and number. */
    public Card newCard(String phone, String pan) {
        int n = nextId++;
        Card card = new Card();
        card.id = String.format("%08x-0000-4000-8000-%012x", n, n);
        card.cardId = String.valueOf(100000 + n);
        card.phone = phone;
        card.pan = pan;
        cardsOf(phone).add(card);
        return card;
    }

    private static JsonObject data(String name, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(name, value);
        return StandInServer.ok(data);
    }

    /** The amount of the form, or null when it is missing, not a number, not positive or over the limit. */
    private Double amountOf(Map<String, String> form) {
        try {
            double amount = Double.parseDouble(form.get("amount"));
            return amount > 0 && amount <= maxAmount ? amount : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    // ================= Cards =================

    private JsonObject getCards(String phone, Map<String, String> form) {
        JsonArray list = new JsonArray();
        for (Card card : cardsOf(phone)) {
            list.add(card.toJson());
        }
        return data("cards", list);
    }

    private JsonObject startCardBinding(String phone, Map<String, String> form) {
        if (cardsOf(phone).size() >= maxCards) {
            return StandInServer.error(CARDS_LIMIT, "too many cards");
        }
        String id = newId("b");
        bindings.put(id, null);
        bindingPhones.put(id, phone);
        server.on("card_form/" + id, page -> cardForm(id, page));
        JsonObject binding = new JsonObject();
        binding.addProperty("id", id);
        binding.addProperty("title", "New card");
        binding.addProperty("formUrl", server.baseUrl() + "card_form/" + id);
        binding.addProperty("returnUrl", server.baseUrl() + "card_form_done/" + id);
        return data("card", binding);
    }

    /** The gateway's card form: the client enters the card (field "pan", a Visa test card by default). */
    private JsonObject cardForm(String bindingId, Map<String, String> form) {
        if (bindings.get(bindingId) != null) {
            return StandInServer.ok(null);
        }
        String phone = bindingPhones.get(bindingId);
        if (cardsOf(phone).size() >= maxCards) {
            return StandInServer.error(CARDS_LIMIT, "too many cards");
        }
        String pan = form.get("pan");
        Card card = newCard(phone, pan != null && pan.matches("\\d{12,19}") ? pan : "4111111111111111");
        bindings.put(bindingId, card);
        return StandInServer.ok(null);
    }

    private JsonObject finishCardBinding(String phone, Map<String, String> form) {
        String id = form.get("binding_id");
        if (!phone.equals(bindingPhones.get(id))) {
            return StandInServer.error(NOT_FOUND, "no such binding");
        }
        Card card = bindings.get(id);
        if (card == null) {
            return StandInServer.error(NOT_CONFIRMED, "the card form is not done");
        }
        return data("card", card.toJson());
    }

    private JsonObject processCard(String phone, Map<String, String> form) {
        Card card = cardOf(phone, form.get("card_id"));
        if (card != null) {
            card.processed = true;
        }
        JsonObject data = new JsonObject();
        data.addProperty("processed", card != null);
        return StandInServer.ok(data);
    }

    private JsonObject getPaymentToken(String phone, Map<String, String> form) {
        JsonObject data = new JsonObject();
        data.addProperty("token", paymentTokens.computeIfAbsent(phone, p -> newId("token-")));
        return StandInServer.ok(data);
    }

    // ================= Payments at once =================

    private JsonObject createTransaction(String phone, Map<String, String> form, String kind) {
        Card card = cardOf(phone, form.get("card_id"));
        if (card == null) {
            return StandInServer.error(NOT_FOUND, "no such card");
        }
        Double amount = amountOf(form);
        if (amount == null) {
            return StandInServer.error(BAD_AMOUNT, "bad amount");
        }
        Transaction transaction = new Transaction();
        transaction.id = newId("t");
        transaction.phone = phone;
        transaction.kind = kind;
        transaction.orderId = form.get("order_id");
        transaction.cardId = card.id;
        transaction.amount = amount;
        transaction.status = confirmationRequired ? "WAITING_CONFIRM" : "PENDING";
        transactions.put(transaction.id, transaction);
        server.on("confirm_payment/" + transaction.id, page -> confirm(transaction.id));
        return data("transaction", toJson(transaction));
    }

    /** The bank's confirmation page of a payment. */
    private JsonObject confirm(String id) {
        Transaction transaction = transactions.get(id);
        if (transaction != null) {
            transaction.confirmed = true;
        }
        OrderPayment payment = paymentByTransaction(id);
        if (payment != null) {
            payment.confirmed = true;
        }
        return StandInServer.ok(null);
    }

    /** A payment waiting for nothing more ends: declined cards fail, a top-up adds to the balance. */
    private void settle(Transaction transaction) {
        boolean waiting = "WAITING_CONFIRM".equals(transaction.status) && !transaction.confirmed;
        if (waiting || !("WAITING_CONFIRM".equals(transaction.status) || "PENDING".equals(transaction.status))) {
            return;
        }
        if (transaction.cardId != null && decliningCards.contains(transaction.cardId)) {
            transaction.status = "FAILED";
            return;
        }
        transaction.status = "SUCCESS";
        if ("top_up".equals(transaction.kind)) {
            JsonObject person = clients.clientsOf(transaction.phone).get(0);
            person.addProperty("balance", person.get("balance").getAsDouble() + transaction.amount);
        }
    }

    private JsonObject getTransactionStatus(String phone, Map<String, String> form) {
        String id = form.get("payment_id");
        Transaction transaction = transactions.get(id);
        if (transaction == null) {
            // The id of a card stands for the card's latest tip.
            for (Transaction candidate : transactions.values()) {
                if ("tips".equals(candidate.kind) && candidate.cardId.equals(id)) {
                    transaction = candidate;
                }
            }
        }
        if (transaction == null || !transaction.phone.equals(phone)) {
            return StandInServer.error(NOT_FOUND, "no such payment");
        }
        settle(transaction);
        return data("transaction", toJson(transaction));
    }

    private JsonObject toJson(Transaction transaction) {
        JsonObject json = new JsonObject();
        json.addProperty("paymentId", transaction.id);
        json.addProperty("status", transaction.status);
        if ("WAITING_CONFIRM".equals(transaction.status)) {
            json.addProperty("confirmation", "3ds");
            json.addProperty("confirmationPath", server.baseUrl() + "confirm_payment/" + transaction.id);
        }
        return json;
    }

    // ================= Order payments =================

    private OrderPayment paymentByTransaction(String id) {
        for (OrderPayment payment : orderPayments.values()) {
            if (payment.transactionId.equals(id)) {
                return payment;
            }
        }
        return null;
    }

    /** A confirmed hold is held, unless the bank declines the card. */
    private void settle(OrderPayment payment) {
        if ("auth_required".equals(payment.status) && payment.confirmed) {
            payment.status = decliningCards.contains(payment.cardId) ? "failed" : "held";
        }
    }

    /** A new hold of the order's amount; an order already paid keeps its payment and is refused. */
    private JsonObject holdPayment(String phone, Map<String, String> form) {
        OrderPayment paid = orderPayments.get(form.get("order_id"));
        if (paid != null && "paid".equals(paid.status)) {
            return StandInServer.error(ALREADY_PAID, "the order is paid");
        }
        Card card = cardOf(phone, form.get("card_id"));
        if (card == null) {
            return StandInServer.error(NOT_FOUND, "no such card");
        }
        Double amount = amountOf(form);
        if (amount == null) {
            return StandInServer.error(BAD_AMOUNT, "bad amount");
        }
        OrderPayment payment = new OrderPayment();
        payment.transactionId = newId("p");
        payment.orderId = form.get("order_id");
        payment.phone = phone;
        payment.cardId = card.id;
        payment.held = amount;
        if (decliningCards.contains(card.id)) {
            payment.status = "failed";
        } else {
            payment.status = confirmationRequired ? "auth_required" : "held";
        }
        orderPayments.put(payment.orderId, payment);
        server.on("confirm_payment/" + payment.transactionId, page -> confirm(payment.transactionId));
        return data("payment", toJson(payment));
    }

    /** Charges no more than the amount held. */
    private JsonObject chargePayment(String phone, Map<String, String> form) {
        OrderPayment payment = orderPayments.get(form.get("order_id"));
        if (payment == null || !payment.phone.equals(phone)) {
            return StandInServer.error(NOT_FOUND, "no payment of this order");
        }
        Double amount = amountOf(form);
        if (amount == null) {
            return StandInServer.error(BAD_AMOUNT, "bad amount");
        }
        settle(payment);
        if ("held".equals(payment.status)) {
            if (amount <= payment.held) {
                payment.charged = amount;
                payment.status = "paid";
            } else {
                payment.status = "failed";
            }
        }
        return data("payment", toJson(payment));
    }

    private JsonObject getOrderPayment(String phone, Map<String, String> form) {
        OrderPayment payment = orderPayments.get(form.get("order_id"));
        if (payment == null || !payment.phone.equals(phone)) {
            JsonObject created = new JsonObject();
            created.addProperty("status", "created");
            return data("payment", created);
        }
        if (Boolean.parseBoolean(form.get("refresh"))) {
            settle(payment);
        }
        return data("payment", toJson(payment));
    }

    private JsonObject getCardPayment(String phone, Map<String, String> form) {
        OrderPayment latest = null;
        Card card = cardOf(phone, form.get("card_id"));
        for (OrderPayment payment : orderPayments.values()) {
            if (payment.phone.equals(phone) && card != null && payment.cardId.equals(card.id)) {
                latest = payment;
            }
        }
        if (latest == null) {
            JsonObject created = new JsonObject();
            created.addProperty("status", "created");
            return data("payment", created);
        }
        settle(latest);
        return data("payment", toJson(latest));
    }

    /** A payment at once, told as an order payment. */
    private JsonObject getPaymentResult(String phone, Map<String, String> form) {
        String id = form.get("transaction_id");
        Transaction transaction = transactions.get(id);
        if (transaction != null && transaction.phone.equals(phone)) {
            settle(transaction);
            JsonObject json = new JsonObject();
            json.addProperty("transactionId", transaction.id);
            json.addProperty("amount", String.valueOf(transaction.amount));
            switch (transaction.status) {
                case "SUCCESS":
                    json.addProperty("status", "paid");
                    break;
                case "FAILED":
                    json.addProperty("status", "failed");
                    break;
                case "WAITING_CONFIRM":
                    json.addProperty("status", "auth_required");
                    json.addProperty("authType", "web_form");
                    json.addProperty("authUrl", server.baseUrl() + "confirm_payment/" + transaction.id);
                    break;
                default:
                    json.addProperty("status", "in_progress");
            }
            return data("payment", json);
        }
        OrderPayment payment = paymentByTransaction(id);
        if (payment == null || !payment.phone.equals(phone)) {
            return StandInServer.error(NOT_FOUND, "no such payment");
        }
        settle(payment);
        return data("payment", toJson(payment));
    }

    private JsonObject toJson(OrderPayment payment) {
        JsonObject json = new JsonObject();
        json.addProperty("transactionId", payment.transactionId);
        json.addProperty("status", payment.status);
        json.addProperty("amount", String.valueOf("paid".equals(payment.status) ? payment.charged : payment.held));
        if ("auth_required".equals(payment.status) && amountCheckedCards.contains(payment.cardId)) {
            json.addProperty("authType", "amount");
        } else if ("auth_required".equals(payment.status)) {
            json.addProperty("authType", "web_form");
            json.addProperty("authUrl", server.baseUrl() + "confirm_payment/" + payment.transactionId);
        }
        return json;
    }

    // ================= Google Pay =================

    private static JsonObject request(Map<String, String> form) {
        String json = form.get("request");
        JsonElement element = json == null ? null : JsonParser.parseString(json);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private JsonObject googlePayReady(String phone, Map<String, String> form) {
        JsonObject data = new JsonObject();
        data.addProperty("ready", googlePayEnabled);
        return StandInServer.ok(data);
    }

    /** Whether the phone's latest Google Pay payment went through. */
    private JsonObject googlePayStatus(String phone, Map<String, String> form) {
        Transaction latest = null;
        for (Transaction transaction : transactions.values()) {
            if (transaction.googlePay && transaction.phone.equals(phone)) {
                latest = transaction;
            }
        }
        if (latest != null) {
            settle(latest);
        }
        JsonObject data = new JsonObject();
        data.addProperty("paid", latest != null && "SUCCESS".equals(latest.status));
        return StandInServer.ok(data);
    }

    private JsonObject googlePayTransaction(String phone, Map<String, String> form) {
        if (!googlePayEnabled) {
            return StandInServer.error(GOOGLE_PAY_DISABLED, "Google Pay is off");
        }
        String id = newId("g");
        JsonObject request = request(form);
        if (request.has("token") && !request.get("token").isJsonNull()) {
            // Google Pay's token stands for a card of the client for this transaction
            Card card = new Card();
            card.id = id;
            card.cardId = id;
            card.phone = phone;
            card.pan = "4111111111111111";
            googlePayCards.put(id, card);
        }
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", id);
        return data("transaction", transaction);
    }

    /** Pays with Google Pay's token: for the order with orderId, or a top-up when there is none (0). */
    private JsonObject googlePayPay(String phone, Map<String, String> form) {
        if (!googlePayEnabled) {
            return StandInServer.error(GOOGLE_PAY_DISABLED, "Google Pay is off");
        }
        JsonObject request = request(form);
        String token = request.has("token") && !request.get("token").isJsonNull() ? request.get("token").getAsString() : "";
        double amount = request.has("amount") ? request.get("amount").getAsDouble() : 0;
        if (token.isEmpty()) {
            return StandInServer.error(NOT_CONFIRMED, "no Google Pay token");
        }
        if (amount <= 0 || amount > maxAmount) {
            return StandInServer.error(BAD_AMOUNT, "bad amount");
        }
        long orderId = request.has("orderId") ? request.get("orderId").getAsLong() : 0;
        Transaction transaction = new Transaction();
        transaction.id = newId("t");
        transaction.phone = phone;
        transaction.kind = orderId == 0 ? "top_up" : "order";
        transaction.orderId = orderId == 0 ? null : String.valueOf(orderId);
        transaction.amount = amount;
        transaction.googlePay = true;
        transaction.status = "PENDING";
        transactions.put(transaction.id, transaction);
        return data("transaction", toJson(transaction));
    }
}
