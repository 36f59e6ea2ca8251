package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import android.text.TextUtils;

import androidx.annotation.Keep;

import g.c.b;
import g.c.d_2;
import g.c.o;
import g.c.t;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.domain.address.utils.AddressValidator;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.repository.SavedAddressRepository;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SelectedShortcutAddressStore;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderFlowStep;

public class SavedAddressesProvider {

  private static SavedAddressesProvider instance;
  private AddressBeforeCreating currentAddress;
  private AddressSelectionType listener = null;

  private SavedAddressesProvider() {
  }

  /**
   * Built lazily on first call. The second null check under the lock stops two threads that both
   * saw null from each creating an instance.
   */
  public static SavedAddressesProvider getInstance() {
    if (instance == null) {
      synchronized (SavedAddressesProvider.class) {
        if (instance == null) {
          instance = new SavedAddressesProvider();
        }
      }
    }

    return instance;
  }

  public AddressSelectionType getListener() {
    return listener;
  }

  public void setListener(AddressSelectionType checkNetworkConnection) {
    listener = checkNetworkConnection;
  }

  public void setViewCallback(OrderFlowStep ignoredAddressSavedView) {
  }

  public void setDisplayType(DisplayType displayType) {
  }

  public void clearAddresses() {
    SelectedShortcutAddressStore.clearSelectedShortcut();
  }

  public void setCurrentAddress(AddressBeforeCreating currentAddress) {
    // A null clears the current address, so the next address set gets no entrance carried over.
    if (currentAddress == null) {
      this.currentAddress = null;
      return;
    }
    // Carry the entrance of the previous address over to the new one
    if (this.currentAddress != null && !TextUtils.isEmpty(this.currentAddress.getEntrance())) {
      currentAddress.setEntrance(this.currentAddress.getEntrance());
    }
    this.currentAddress = currentAddress;
  }

  public AddressBeforeCreating getCurrentAddress() {
    return currentAddress;
  }

  public void deleteAddressById(long id) {
    SelectedShortcutAddressStore.setSelectedShortcut(id);
  }

  public b addFavorite(SavedAddress address) {
    return SavedAddressRepository.addFavorite(address);
  }

  public b updateAddress(SavedAddress address, Integer shortcutName) {
    return SavedAddressRepository.updateAddress(address, shortcutName);
  }

  public b addAddress(SavedAddress address) {
    return SavedAddressRepository.addAddress(address);
  }

  public b saveAddress(SavedAddress address) {
    return SavedAddressRepository.saveToHistory(address);
  }

  public t<List<SavedAddress>> getAllAddresses() {
    return t.n(SavedAddressRepository::getAllAddresses);
  }

  public t<SavedAddress> getAddressById(long id) {
    return t.n(() -> SavedAddressRepository.getAddressById(id));
  }

  public t<List<SavedAddress>> getAddressesSortedByDate() {
    return t.n(SavedAddressRepository::getSortedByDate);
  }

  public t<List<SavedAddress>> getAddressesSortedByName() {
    return t.n(SavedAddressRepository::getSortedByName);
  }

  public long getSavedCount() {
    return SelectedShortcutAddressStore.getSelectedShortcut();
  }

  public int getFavoritesLimit() {
    return SavedAddressRepository.getFavoritesLimit();
  }

  public t<List<SavedAddress>> getValidAddresses() {
    // Entries come from getSortedByName and keep that order after filtering.
    return getAddressesSortedByName().q(this::filterValid);
  }

  public t<List<SavedAddress>> getValidFavorites() {
    // Entries come from getSortedByDate and keep that order after filtering.
    return getAddressesSortedByDate().q(this::filterValid);
  }

  /**
   * Keeps input order. An entry is kept only if it has a non-empty title and passes both validator
   * calls. An empty input gives an empty list.
   */
  private ArrayList<SavedAddress> filterValid(List<SavedAddress> addresses) {
    ArrayList<SavedAddress> validAddresses = new ArrayList<>();
    for (SavedAddress a : addresses) {
      if (!TextUtils.isEmpty(a.getTitle())
              && AddressValidator.isValid(a, true, false)
              && AddressValidator.isValid(a, false, false)) {
        validAddresses.add(a);
      }
    }
    return validAddresses;
  }

  public t<OrderForCreatingResponse> saveOrderAddresses(List<AddressBeforeCreating> addresses, OrderForCreatingResponse response) {
    // addresses must not be null because size() is called first. An empty list skips saving and
    // only wraps the response in OrderResponseCallable.
    if (addresses.size() == 0) return t.n(new OrderResponseCallable(response));
    return o.O(addresses)
            .H(OrderListFunction.INSTANCE)
            .A(a -> a != null && !a.hasDetails() && !TextUtils.isEmpty(a.getTitle()))
            .F(this::persistSelectedAddress)
            .I(response);
  }

  /**
   * Each address becomes a new SavedAddress and goes through addAddress, so its null and
   * empty-title checks apply here too.
   */
  private d_2 persistSelectedAddress(AddressBeforeCreating address) throws Exception {
    return addAddress(new SavedAddress(address));
  }

  public t<CreateOrderBundleResponse> saveBundleAddresses(List<AddressBeforeCreating> addresses, CreateOrderBundleResponse response) {
    // addresses must not be null. An empty list skips saving and only wraps the response in
    // BundleResponseCallable.
    if (addresses.size() == 0) return t.n(new BundleResponseCallable(response));
    return o.O(addresses)
            .H(BundleListFunction.INSTANCE)
            .A(a -> a != null && !TextUtils.isEmpty(a.getTitle()))
            .F(this::persistBundleAddress)
            .I(response);
  }

  private d_2 persistBundleAddress(AddressBeforeCreating address) throws Exception {
    return addAddress(new SavedAddress(address));
  }

  @Keep
  public enum DisplayType {
    MENU_VIEW,
    PRE_SCREEN_VIEW,
    MAP_VIEW
  }
}
