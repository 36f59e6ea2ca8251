/*
 * A single shared instance holds the address currently picked in the order flow and wraps
 * SavedAddressRepository and the saved-address DAO as Rx Completables and Singles. Reads are
 * deferred with Single.fromCallable and get no scheduler here. Writes go through the repository,
 * which validates the argument and runs the database work on the io scheduler. After an order or
 * bundle is created, the address list is flattened and filtered. Each remaining address is stored
 * through addAddress, and the server response is emitted once every save completes. The selected
 * favorite id lives in SelectedShortcutAddressStore, not in this object.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import android.text.TextUtils;

import androidx.annotation.Keep;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.database.DatabaseManager;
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
   * Creates the instance lazily. The second null check inside the lock stops two threads that both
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

  /**
   * The old entrance is read before the field is overwritten, and it is written into the argument
   * itself. For example, if the old entrance is "2", the new address leaves with entrance "2" even
   * if it had its own. Passing null clears the field and carries nothing over.
   */
  public void setCurrentAddress(AddressBeforeCreating currentAddress) {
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

  /**
   * The address of the favorite being edited on the favorites screen, null while none is. It is
   * the current address, which the map and the suggestions set while a favorite is picked.
   */
  public AddressBeforeCreating getEditedAddress() {
    return currentAddress;
  }

  /**
   * Assigns directly, so unlike setCurrentAddress no entrance is carried over from the previous
   * address.
   */
  public void setEditedAddress(AddressBeforeCreating editedAddress) {
    this.currentAddress = editedAddress;
  }

  /**
   * getSavedCount reads this id back from the store, and clearAddresses clears it.
   */
  public void setSelectedFavoriteId(long id) {
    SelectedShortcutAddressStore.setSelectedShortcut(id);
  }

  public Completable addFavorite(SavedAddress address) {
    return SavedAddressRepository.addFavorite(address);
  }

  public Completable updateAddress(SavedAddress address, Integer shortcutName) {
    return SavedAddressRepository.updateAddress(address, shortcutName);
  }

  /**
   * favoriteId goes to updateAddress as the slot argument, which RenameAddressFunction compares
   * with the address's own favorite id.
   */
  public Completable editFavorite(SavedAddress address, Integer favoriteId) {
    return updateAddress(address, favoriteId);
  }

  /**
   * Removes the favorite's row from the saved addresses.
   */
  public Completable deleteFavorite(SavedAddress address) {
    // fromAction runs the delete only on subscription, on the subscriber's thread, because no
    // scheduler is set here.
    return Completable.fromAction(() -> DatabaseManager.getInstance().getDatabase().savedAddressDao().delete(address));
  }

  /**
   * The favorites, sorted by name.
   */
  public Single<List<SavedAddress>> getFavorites() {
    return getAddressesSortedByName();
  }

  public Completable addAddress(SavedAddress address) {
    return SavedAddressRepository.addAddress(address);
  }

  public Completable saveAddress(SavedAddress address) {
    return SavedAddressRepository.saveToHistory(address);
  }

  /**
   * fromCallable defers the query until subscription and runs it on the caller's scheduler. The
   * reads below work the same way.
   */
  public Single<List<SavedAddress>> getAllAddresses() {
    return Single.fromCallable(SavedAddressRepository::getAllAddresses);
  }

  public Single<SavedAddress> getAddressById(long id) {
    return Single.fromCallable(() -> SavedAddressRepository.getAddressById(id));
  }

  public Single<List<SavedAddress>> getAddressesSortedByDate() {
    return Single.fromCallable(SavedAddressRepository::getSortedByDate);
  }

  public Single<List<SavedAddress>> getAddressesSortedByName() {
    return Single.fromCallable(SavedAddressRepository::getSortedByName);
  }

  /**
   * Returns the id last stored by setSelectedFavoriteId, read from SelectedShortcutAddressStore.
   */
  public long getSavedCount() {
    return SelectedShortcutAddressStore.getSelectedShortcut();
  }

  public int getFavoritesLimit() {
    return SavedAddressRepository.getFavoritesLimit();
  }

  /**
   * Draws on the DAO's favorites query sorted by name. getValidFavorites below draws on the
   * history query sorted by date.
   */
  public Single<List<SavedAddress>> getValidAddresses() {
    return getAddressesSortedByName().map(this::filterValid);
  }

  public Single<List<SavedAddress>> getValidFavorites() {
    return getAddressesSortedByDate().map(this::filterValid);
  }

  /**
   * Keeps an address only if its title is non-empty and it passes AddressValidator with the first
   * flag both true and false. Builds a new list, so an empty input gives an empty list.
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

  public Single<OrderForCreatingResponse> saveOrderAddresses(List<AddressBeforeCreating> addresses, OrderForCreatingResponse response) {
    // With no addresses, the response is emitted without touching the database.
    if (addresses.size() == 0) return Single.fromCallable(new OrderResponseCallable(response));
    // Every non-null, titled address without details is saved, and flatMapCompletable completes
    // only after all saves do. Any failed save turns the Single into an error. If the filter drops
    // every address, the response is still emitted.
    return Observable.just(addresses)
            .flatMapIterable(OrderListFunction.INSTANCE)
            .filter(a -> a != null && !a.hasDetails() && !TextUtils.isEmpty(a.getTitle()))
            .flatMapCompletable(this::persistSelectedAddress)
            .toSingleDefault(response);
  }

  /**
   * Wraps the address in a SavedAddress. addAddress then raises the usage count if a row with that
   * id already exists.
   */
  private CompletableSource persistSelectedAddress(AddressBeforeCreating address) throws Exception {
    return addAddress(new SavedAddress(address));
  }

  public Single<CreateOrderBundleResponse> saveBundleAddresses(List<AddressBeforeCreating> addresses, CreateOrderBundleResponse response) {
    if (addresses.size() == 0) return Single.fromCallable(new BundleResponseCallable(response));
    // Same flow as saveOrderAddresses, except that addresses with details are saved too.
    return Observable.just(addresses)
            .flatMapIterable(BundleListFunction.INSTANCE)
            .filter(a -> a != null && !TextUtils.isEmpty(a.getTitle()))
            .flatMapCompletable(this::persistBundleAddress)
            .toSingleDefault(response);
  }

  private CompletableSource persistBundleAddress(AddressBeforeCreating address) throws Exception {
    return addAddress(new SavedAddress(address));
  }

  @Keep
  public enum DisplayType {
    MENU_VIEW,
    PRE_SCREEN_VIEW,
    MAP_VIEW
  }
}
