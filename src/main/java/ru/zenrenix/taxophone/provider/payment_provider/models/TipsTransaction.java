package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A transaction that pays a tip to the driver by card.
 */
public class TipsTransaction extends BaseTransaction {
}
