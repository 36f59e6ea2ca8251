package ru.zenrenix.taxophone.core.tariffs.models;

/**
 * A tariff of the taxi service, chosen for the order.
 */
public class Tariff {
}
