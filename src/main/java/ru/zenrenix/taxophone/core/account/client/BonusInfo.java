/*
 * Plain data holder with getters only. No method sets a field, so every value comes from the
 * object's source, and any field that source leaves unset keeps Java's default (null, 0 or false).
 * Several getters are aliases of one field.
 */
package ru.zenrenix.taxophone.core.account.client;

/**
 * A client of the account, an individual or a legal entity, with the state of its account: the
 * balance, the bonuses the client can spend and the limits and hints for spending them. Two
 * entries are the same client when their ids are equal.
 */
public class BonusInfo {

    /**
     * Analytics records a client's type as String.valueOf of this enum, so the constant names
     * INDIVIDUAL and ENTITY appear in its output.
     */
    public enum Type {
        INDIVIDUAL,
        ENTITY
    }

    /**
     * The client's identity: equals and hashCode use only this. Two loads of the same client are
     * therefore equal even when their balances differ, which lets AccountHolder keep the chosen
     * client across reloads.
     */
    private String id;
    private Type type;
    private String name;
    private String description;
    private String phone;
    private String comment;
    private boolean mailingEnabled;
    private double rating;

    /**
     * Money amounts are doubles; the debt checks below compare balance with zero.
     */
    private double balance;
    private double availableBonus;
    private double minLimit;
    private double maxOrderSum;
    private double maxPaymentSum;
    private double rounding;

    /**
     * A flag the source does not set stays false.
     */
    private boolean enabled;
    private boolean available;
    private boolean bonusAccount;
    private boolean balanceAvailable;
    private boolean availableBalanceShown;
    private boolean minLimitShown;
    private boolean maxPaymentHintVisible;
    private boolean roundingHintVisible;
    private boolean paymentAllowed;
    private boolean addFundsAvailable;
    private boolean linkedCards;
    private boolean tipsAllowed;
    private boolean bundles;

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public Type getClientType() {
        return type;
    }

    /**
     * With a null type, isIndividual, isEntity and isLegalEntity all return false.
     */
    public boolean isIndividual() {
        return type == Type.INDIVIDUAL;
    }

    public boolean isEntity() {
        return type == Type.ENTITY;
    }

    public boolean isLegalEntity() {
        return type == Type.ENTITY;
    }

    public String getName() {
        return name;
    }

    public String getClientName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the String field as a CharSequence; it may be null.
     */
    public CharSequence getPhone() {
        return phone;
    }

    public String getComment() {
        return comment;
    }

    public boolean isMailingEnabled() {
        return mailingEnabled;
    }

    public double getRating() {
        return rating;
    }

    public double getBalance() {
        return balance;
    }

    /** A negative balance is a debt of the client */
    public boolean isDebt() {
        // A zero balance is no debt, while -0.5 is.
        return balance < 0;
    }

    public boolean hasDebt() {
        return balance < 0;
    }

    /**
     * Same value as getAvailableBonus.
     */
    public double getAmount() {
        return availableBonus;
    }

    public double getAvailableBonus() {
        return availableBonus;
    }

    public double getMinLimit() {
        return minLimit;
    }

    public double getMaxOrderSum() {
        return maxOrderSum;
    }

    public double getMaxPaymentSum() {
        return maxPaymentSum;
    }

    public double getRounding() {
        return rounding;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean hasBonusAccount() {
        return bonusAccount;
    }

    public boolean isBalanceAvailable() {
        return balanceAvailable;
    }

    public boolean isAvailableBalanceShown() {
        return availableBalanceShown;
    }

    public boolean isMinLimitShown() {
        return minLimitShown;
    }

    public boolean isMaxPaymentHintVisible() {
        return maxPaymentHintVisible;
    }

    public boolean isRoundingHintVisible() {
        return roundingHintVisible;
    }

    public boolean isPaymentAllowed() {
        return paymentAllowed;
    }

    public boolean isAddFundsAvailable() {
        return addFundsAvailable;
    }

    public boolean hasLinkedCards() {
        return linkedCards;
    }

    public boolean allowsTips() {
        return tipsAllowed;
    }

    public boolean hasBundles() {
        return bundles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rather than a class check, so an instance of a subclass equals a BonusInfo
        // with the same id.
        if (!(o instanceof BonusInfo)) return false;
        BonusInfo other = (BonusInfo) o;
        // Two entries with null ids are equal; hashCode gives 0 for both, which keeps it
        // consistent with equals.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
