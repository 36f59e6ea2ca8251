/*
 * Wraps a create-order response that has already arrived, so that Single.fromCallable can emit it
 * unchanged. saveOrderAddresses uses it when the address list is empty.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

public final class OrderResponseCallable implements Callable<OrderForCreatingResponse> {
  public final OrderForCreatingResponse response;

  public OrderResponseCallable(final OrderForCreatingResponse _response) {
    this.response = _response;
  }

  @Override
  public final OrderForCreatingResponse call() throws Exception {
    final OrderForCreatingResponse response = this.response;
    return response;
  }
}
