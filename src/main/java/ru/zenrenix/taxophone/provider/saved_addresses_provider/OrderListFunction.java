package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import io.reactivex.functions.Function;

import java.util.List;

import ru.zenrenix.taxophone.address.AddressBeforeCreating;

// Hands the address list on unchanged so that its items get emitted one by one
public final class OrderListFunction implements Function<List<AddressBeforeCreating>, Iterable<AddressBeforeCreating>> {
  /**
   * The function holds no state, so this one shared instance serves every call and construction is
   * private.
   */
  public static final OrderListFunction INSTANCE = new OrderListFunction();

  private OrderListFunction() {
  }

  @Override
  public final Iterable<AddressBeforeCreating> apply(final List<AddressBeforeCreating> addresses) throws Exception {
    return addresses;
  }
}
