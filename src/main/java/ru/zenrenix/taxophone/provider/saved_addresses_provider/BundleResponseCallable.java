/*
 * Wraps a create-bundle response that has already arrived, so that Single.fromCallable can emit it
 * unchanged. saveBundleAddresses uses it when there are no addresses to store.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;

public final class BundleResponseCallable implements Callable<CreateOrderBundleResponse> {
  public final CreateOrderBundleResponse response;

  public BundleResponseCallable(final CreateOrderBundleResponse _response) {
    this.response = _response;
  }

  @Override
  public final CreateOrderBundleResponse call() throws Exception {
    final CreateOrderBundleResponse response = this.response;
    return response;
  }
}
