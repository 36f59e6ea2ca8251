package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A transaction that pays by card or Google Pay: a ride, a top-up of the balance or a tip.
 */
public class CashlessTransaction extends BaseTransaction {
}
