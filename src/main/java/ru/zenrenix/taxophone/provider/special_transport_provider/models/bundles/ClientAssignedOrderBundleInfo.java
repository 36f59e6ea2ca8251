package ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

/**
 * A bundle of special transport assigned to the client, as the bundle history lists it.
 */
public class ClientAssignedOrderBundleInfo extends OrderBundle {
}
