package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

/**
 * A crew offered for the order while the client chooses among the crews.
 */
public class AvailableCrew extends Crew {
}
