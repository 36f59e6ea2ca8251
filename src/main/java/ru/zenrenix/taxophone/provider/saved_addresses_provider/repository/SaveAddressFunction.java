package ru.zenrenix.taxophone.provider.saved_addresses_provider.repository;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.core.database.DatabaseManager;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;

public final class SaveAddressFunction implements Function<SavedAddress, SavedAddress> {
  public final SavedAddress address;

  public SaveAddressFunction(final SavedAddress _address) {
    this.address = _address;
  }

  @Override
  public final SavedAddress apply(final SavedAddress address) throws Exception {
    // Works on the constructor's address, not the argument. saveToHistory passes the same object
    // as both.
    final SavedAddress it = this.address;
    SavedAddress existing = SavedAddressRepository.findExisting(it);
    if (existing != null) {
      // A row with the same id raises the count, e.g. 4 stored becomes 5. Otherwise the history is
      // trimmed first to make room, and the address gets its row, which the update then matches.
      it.setUsageCount(existing.getUsageCount() + 1);
    } else {
      SavedAddressRepository.trimHistory();
      DatabaseManager.getInstance().getDatabase().savedAddressDao().insert(it);
    }

    DatabaseManager.getInstance().getDatabase().savedAddressDao().update(it.getTitle(), it.getAddress(), it.getZone(), it.getLat(), it.getLon(), it.getEntrance(), it.getUsageCount(), it.getComment(), it.getId(), it.getName(), it.getFavoriteId());
    return address;
  }
}
