/*
 * Applied by updateAddress on the io scheduler. It rejects a name already used by another
 * favorite, removes the requested favorite slot when it differs from the address's own, and then
 * writes every column of the address through update.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.repository;

import io.reactivex.functions.Function;

import java.io.IOException;

import ru.zenrenix.taxophone.core.database.DatabaseManager;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;

public final class RenameAddressFunction implements Function<SavedAddress, SavedAddress> {
  public final SavedAddress address;
  public final Integer favoriteId;

  public RenameAddressFunction(final SavedAddress _address, final Integer _favoriteId) {
    this.address = _address;
    this.favoriteId = _favoriteId;
  }

  @Override
  public final SavedAddress apply(final SavedAddress address) throws Exception {
    final SavedAddress it = this.address;
    final Integer favoriteId = this.favoriteId;
    for (SavedAddress o : SavedAddressRepository.getSortedByName()) {
      if (o != null && o.getName() != null) {
        // The comparison ignores case, so "Home" clashes with "home". A clash counts only when the
        // other row has a different favorite id, which lets a favorite keep its own name. The
        // IOException reaches the subscriber as the Completable's error.
        if (o.getName().equalsIgnoreCase(it.getName()) && !o.getFavoriteId().equals(it.getFavoriteId())) {
          throw new IOException("Item with the same name exists");
        }
      }
    }
    // The favorite slot changed: free the one that was asked for
    if (favoriteId != null && !favoriteId.equals(it.getFavoriteId())) {
      SavedAddress tmp = new SavedAddress();
      tmp.setFavoriteId(favoriteId);
      DatabaseManager.getInstance().getDatabase().savedAddressDao().delete(tmp);
    }
    DatabaseManager.getInstance().getDatabase().savedAddressDao().update(it.getTitle(), it.getAddress(), it.getZone(), it.getLat(), it.getLon(), it.getEntrance(), it.getUsageCount(), it.getComment(), it.getId(), it.getName(), it.getFavoriteId());
    return address;
  }
}
