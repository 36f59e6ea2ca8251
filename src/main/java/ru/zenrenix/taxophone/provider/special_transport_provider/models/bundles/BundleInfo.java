package ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles;

import ru.zenrenix.taxophone.address.AddressAfterCreating;

/**
 * A bundle of special transport as listed for the client: the address where the work is done.
 */
public class BundleInfo {

    private AddressAfterCreating address;

    public AddressAfterCreating getAddress() {
        return address;
    }
}
