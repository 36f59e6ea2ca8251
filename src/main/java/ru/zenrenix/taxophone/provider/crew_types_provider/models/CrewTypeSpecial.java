package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * The crew type of an order that has none of the service's crew types (a crew type id of 0 or
 * less): the special one, whose requirements apply to such orders.
 */
public class CrewTypeSpecial extends CrewType {
}
