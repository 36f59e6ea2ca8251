package ru.zenrenix.taxophone.provider.saved_addresses_provider.dao;

import java.util.List;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;

/**
 * The saved addresses in the table HistoryAddresses: recent ones have no name, favourites have
 * one.
 */
public interface SavedAddressDao {

    /**
     * Stores the address, replacing the row with its id if there is one, and gives it the row id.
     */
    void insert(SavedAddress address);

    void insertFavorite(SavedAddress address);

    void update(String title, String address, Integer zone, double lat, double lon, String entrance,
                int usageCount, String comment, Long id, String name, Integer favoriteId);

    /**
     * Deletes the row with the address's id or, when it has none, the favourite with its
     * favoriteId.
     */
    void delete(SavedAddress address);

    SavedAddress getById(long id);

    SavedAddress findById(Long id);

    List<SavedAddress> getHistory();

    List<SavedAddress> getFavorites();

    List<SavedAddress> getAll();
}
