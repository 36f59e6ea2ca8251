/*
 * Runs as the map step of addAddress on the io scheduler and looks up a row with the same id. If
 * one exists, the usage count is raised by one, so 4 stored becomes 5. Otherwise the history is
 * trimmed first to make room. The address is then inserted and returned.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.repository;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.core.database.DatabaseManager;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;

public final class AddAddressFunction implements Function<SavedAddress, SavedAddress> {
	public final SavedAddress address;

	public AddAddressFunction(final SavedAddress _address) {
		this.address = _address;
	}

	public final SavedAddress apply(final SavedAddress address) throws Exception {
		final SavedAddress it = this.address;
        SavedAddress existing = SavedAddressRepository.findExisting(it);
		if (existing != null) {
			it.setUsageCount(existing.getUsageCount() + 1);
		} else {
			SavedAddressRepository.trimHistory();
		}

		DatabaseManager.getInstance().getDatabase().savedAddressDao().insert(address);
		return address;
	}
}
