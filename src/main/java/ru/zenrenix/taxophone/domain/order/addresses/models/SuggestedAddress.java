package ru.zenrenix.taxophone.domain.order.addresses.models;

import ru.zenrenix.taxophone.address.AddressBeforeCreating;

/**
 * An address of the order that the app suggested rather than the client chose.
 */
public class SuggestedAddress extends AddressBeforeCreating {
}
