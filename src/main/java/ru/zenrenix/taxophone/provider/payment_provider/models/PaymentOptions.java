/*
 * Holds the client's payment choice for an order as a type string plus, for a card, a binding id,
 * and the select methods set both together, clearing the id for every non-card type. Card checks
 * resolve that id against the list PaymentManager returns from getCardsForOrder on every call, so
 * a card missing from that list makes the selection invalid while the stored id stays. Amounts are
 * plain doubles set from outside, and clearCalc zeroes the calculated ones. The payment state
 * string reported for the order is read only through the state predicates, and the Google Pay
 * card, token and transaction are kept alongside.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.payment.PaymentManager;

/**
 * The client's choice of payment for the order and the amounts of its payment: the selected
 * payment type (with the card for a card payment), the bonuses used, the calculated amounts and
 * the payment state reported for the order.
 */
public class PaymentOptions {

    /**
     * paymentType is compared with these by equals, so case matters: "Cash" matches none of them
     * and every type predicate below returns false for it.
     */
    public static final String TYPE_CASH = "cash";
    public static final String TYPE_CARD = "card";
    public static final String TYPE_CASHLESS = "cashless";
    public static final String TYPE_CORPORATE = "corporate";
    public static final String TYPE_GOOGLE_PAY = "google_pay";
    public static final String TYPE_DEPOSIT = "deposit";
    public static final String TYPE_TERMINAL = "terminal";

    /**
     * Values of paymentState; any other value, or null, makes every state predicate below return
     * false.
     */
    public static final String STATE_TYPE_CHANGED = "type_changed";
    public static final String STATE_AUTH_REQUIRED = "auth_required";
    public static final String STATE_HELD = "held";
    public static final String STATE_PAID = "paid";
    public static final String STATE_FAILED = "failed";

    /**
     * The card chosen in Google Pay: its network ("VISA", "MASTERCARD", ...) and details (the last
     * four digits).
     */
    public static class GpayCardInfo {

        private String cardNetwork;
        private String cardDetails;

        /**
         * Both values are stored as given, with no check of the network name.
         */
        public GpayCardInfo(String cardNetwork, String cardDetails) {
            this.cardNetwork = cardNetwork;
            this.cardDetails = cardDetails;
        }

        public String getCardNetwork() {
            return cardNetwork;
        }

        public String getCardDetails() {
            return cardDetails;
        }
    }

    /**
     * Null means nothing is selected; getSelectionKey returns null, hasSelectedOption returns
     * false and isPaymentTypeInvalid returns true for it.
     */
    private String paymentType;
    /** Binding id of the selected card */
    private String cardId;
    /**
     * Starts as an empty list, and getPaymentTypes returns this same list rather than a copy, so a
     * caller's changes show here.
     */
    private List<String> paymentTypes = new ArrayList<>();
    private boolean selected;

    private boolean bonusUsed;
    /**
     * Zero together with bonusUsed means bonuses are spent with no sum of their own; see
     * isAllBonusesUsed.
     */
    private double bonusAmount;

    private double amount;
    private double cost;
    private double extraCost;
    private double fee;
    private double surcharge;
    private double total;
    private double discount;
    private double depositAmount;
    private double cardAmount;
    private double amountToPay;
    private double paidAmount;
    private double cashValue;
    private double cashlessValue;
    private double cardValue;
    private double commissionValue;

    private boolean fixedPrice;
    private boolean postPayment;
    private boolean autoTips;
    private boolean chatEnabled = true;
    /**
     * Set from the state reported for the order; one of the STATE_ values or anything else.
     */
    private String paymentState;

    private GpayCardInfo gpayCardInfo;
    private String gpayToken;
    private GpayTransaction gpayTransaction;

    // ================= Selection =================

    public String getPaymentType() {
        return paymentType;
    }

    public List<String> getPaymentTypes() {
        return paymentTypes;
    }

    /** The selection as one key, e.g. "cash" or "card:123"; null when nothing is selected */
    public String getSelectionKey() {
        if (paymentType == null) {
            return null;
        }
        // Example: type "card" with binding id "123" gives "card:123"; type "cash" gives "cash",
        // and any stored card id is left out of the key.
        return TYPE_CARD.equals(paymentType) ? paymentType + ":" + cardId : paymentType;
    }

    public boolean hasSelectedOption() {
        return paymentType != null;
    }

    /** A card payment needs a card that is still among the saved cards */
    public boolean isPaymentTypeInvalid() {
        // Traced: null type gives true; "card" with an id that getCardsForOrder no longer returns
        // gives true; "cash" gives false whatever the saved cards are.
        return paymentType == null || (TYPE_CARD.equals(paymentType) && getSelectedCard() == null);
    }

    public void selectCash() {
        paymentType = TYPE_CASH;
        // Clearing the id stops getBindingId and getSelectedCard from still reporting the old card
        // after a switch away from card.
        cardId = null;
    }

    public void selectCashless() {
        paymentType = TYPE_CASHLESS;
        cardId = null;
    }

    public void selectGooglePay() {
        paymentType = TYPE_GOOGLE_PAY;
        cardId = null;
    }

    public void selectCard(String cardId) {
        paymentType = TYPE_CARD;
        this.cardId = cardId;
    }

    public void setCashPayment() {
        selectCash();
    }

    public void setCashOnly() {
        selectCash();
    }

    /** The first saved card, or cash when there is none */
    public void setDefaultPayment() {
        // The first card of the manager's list wins; an empty list falls back to cash.
        List<PaymentCard> cards = PaymentManager.getInstance().getCardsForOrder();
        if (!cards.isEmpty()) {
            selectCard(cards.get(0).getId());
        } else {
            selectCash();
        }
    }

    public void selectDefaultOption() {
        setDefaultPayment();
    }

    public void resetPaymentType() {
        // Only the type is cleared: getBindingId and getSelectedCard still see the old card id
        // until a select method or resetSelection replaces it.
        paymentType = null;
    }

    public void resetSelection() {
        paymentType = null;
        cardId = null;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getBindingId() {
        return cardId;
    }

    public PaymentCard getSelectedCard() {
        if (cardId == null) {
            return null;
        }
        // Matches on PaymentCard.getId, the binding id, not on getCardId; a linear search over the
        // list fetched on this call.
        for (PaymentCard card : PaymentManager.getInstance().getCardsForOrder()) {
            if (cardId.equals(card.getId())) {
                return card;
            }
        }
        return null;
    }

    public boolean isCardSelected(String cardId) {
        // Needs both the card type and an equal id; a null argument returns false even when no
        // card id is stored.
        return TYPE_CARD.equals(paymentType) && cardId != null && cardId.equals(this.cardId);
    }

    public boolean isCashSelected() {
        return TYPE_CASH.equals(paymentType);
    }

    public boolean isCashlessSelected() {
        return TYPE_CASHLESS.equals(paymentType);
    }

    public boolean isCorporateSelected() {
        return TYPE_CORPORATE.equals(paymentType);
    }

    public boolean isGooglePaySelected() {
        return TYPE_GOOGLE_PAY.equals(paymentType);
    }

    public boolean isCashPayment() {
        return TYPE_CASH.equals(paymentType);
    }

    public boolean isCardPayment() {
        return TYPE_CARD.equals(paymentType);
    }

    public boolean isGooglePay() {
        return TYPE_GOOGLE_PAY.equals(paymentType);
    }

    public boolean isGooglePayPayment() {
        return TYPE_GOOGLE_PAY.equals(paymentType);
    }

    public boolean isCorporatePayment() {
        return TYPE_CORPORATE.equals(paymentType);
    }

    public boolean isDepositPayment() {
        return TYPE_DEPOSIT.equals(paymentType);
    }

    public boolean isTerminalPayment() {
        return TYPE_TERMINAL.equals(paymentType);
    }

    /** Payment from the client's own account */
    public boolean isClientPayment() {
        // True only for "cashless"; card and Google Pay payments are not counted here.
        return TYPE_CASHLESS.equals(paymentType);
    }

    /** Payment by card or Google Pay */
    public boolean isOnlinePayment() {
        // Card and Google Pay only; cash, cashless, corporate, deposit and terminal all give
        // false.
        return TYPE_CARD.equals(paymentType) || TYPE_GOOGLE_PAY.equals(paymentType);
    }

    public boolean isPostPayment() {
        return postPayment;
    }

    // ================= Bonuses =================

    public boolean isBonusUsed() {
        return bonusUsed;
    }

    public void setBonusUsed(boolean bonusUsed) {
        this.bonusUsed = bonusUsed;
    }

    public void setBonusEnabled(boolean bonusEnabled) {
        this.bonusUsed = bonusEnabled;
    }

    public boolean isBonusPayment() {
        return bonusUsed;
    }

    /** Bonuses are used with no sum of their own, i.e. as much as possible */
    public boolean isAllBonusesUsed() {
        // The test is bonusAmount equal to exactly 0.0; any positive sum, however small, means a
        // fixed sum of bonuses.
        return bonusUsed && bonusAmount == 0;
    }

    public double getBonusAmount() {
        return bonusAmount;
    }

    public void setBonusAmount(double bonusAmount) {
        this.bonusAmount = bonusAmount;
    }

    public double getBonusSum() {
        return bonusAmount;
    }

    public double getBonusValue() {
        return bonusAmount;
    }

    /** The bonuses on the client's account */
    public double getBonusBalance() {
        return PaymentManager.getInstance().getBonusBalance();
    }

    /** No more bonuses than the client has, and no more than the order costs */
    public double getMaxBonusSum() {
        // Example: balance 300 and cost 250 give 250; balance 100 and cost 250 give 100; with cost
        // still 0 the result is 0.
        return Math.min(getBonusBalance(), cost);
    }

    // ================= Amounts =================

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /** Rounds to whole cents */
    public double roundAmount(double amount) {
        // Example: 12.345 becomes Math.round(1234.5) = 1235, then 12.35; Math.round rounds halves
        // upward, toward positive infinity.
        return Math.round(amount * 100) / 100.0;
    }

    public double getCost() {
        return cost;
    }

    /** The order's cost, which the payment splits */
    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getExtraCost() {
        return extraCost;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotalCost() {
        return total;
    }

    public double getDiscount() {
        return discount;
    }

    public double getDepositAmount() {
        return depositAmount;
    }

    public double getCardAmount() {
        return cardAmount;
    }

    public void setCardAmount(double cardAmount) {
        this.cardAmount = cardAmount;
    }

    public double getAmountToPay() {
        return amountToPay;
    }

    public void setAmountToPay(double amountToPay) {
        this.amountToPay = amountToPay;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getCashValue() {
        return cashValue;
    }

    public double getCashlessValue() {
        return cashlessValue;
    }

    public double getCardValue() {
        return cardValue;
    }

    public double getCommissionValue() {
        return commissionValue;
    }

    /** Drops the amounts of the last calculation */
    public void clearCalc() {
        // Only these five are zeroed; cost, amount, bonuses, discount, the cash and cashless
        // values and paymentState keep their values.
        fee = 0;
        surcharge = 0;
        total = 0;
        cardAmount = 0;
        amountToPay = 0;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    // ================= Tips =================

    public void enableAutoTips(boolean autoTips) {
        this.autoTips = autoTips;
    }

    public boolean hasTips() {
        return autoTips;
    }

    public boolean isTipsIncluded() {
        return autoTips;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    // ================= Payment state =================

    public void setPaymentState(String paymentState) {
        this.paymentState = paymentState;
    }

    public boolean isPaymentTypeChanged() {
        // Each state predicate is a single equals against paymentState, so exactly one of them can
        // be true at a time.
        return STATE_TYPE_CHANGED.equals(paymentState);
    }

    public boolean isCardAuthRequired() {
        return STATE_AUTH_REQUIRED.equals(paymentState);
    }

    public boolean isHoldSucceeded() {
        return STATE_HELD.equals(paymentState);
    }

    public boolean isHoldPayment() {
        // Same test as isHoldSucceeded: both are true only for "held".
        return STATE_HELD.equals(paymentState);
    }

    public boolean isPaid() {
        return STATE_PAID.equals(paymentState);
    }

    public boolean isPaymentFailed() {
        return STATE_FAILED.equals(paymentState);
    }

    // ================= Google Pay =================

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        this.gpayCardInfo = gpayCardInfo;
    }

    public void setGpayToken(String gpayToken) {
        // Stored as given; getGpayToken returns it unchanged until the next set.
        this.gpayToken = gpayToken;
    }

    /** The token of Google Pay's answer for the order's payment */
    public String getGpayToken() {
        return gpayToken;
    }

    public GpayTransaction getGpayTransaction() {
        return gpayTransaction;
    }

    public void setGpayTransaction(GpayTransaction gpayTransaction) {
        // Nothing is checked here; the transaction is null until set, and
        // GpayTransaction.EMPTY_TRAN is a separate, shared instance.
        this.gpayTransaction = gpayTransaction;
    }
}
