/*
 * Static helpers over the saved-address DAO. The history comes from getHistory, is sorted by date
 * and is capped by trimHistory. Favorites come from getFavorites, are sorted by name and are
 * limited to 20. Each write method checks its argument right away and returns a failing
 * Completable on bad input. Otherwise it does the database work in a map step after observeOn(io),
 * through SaveAddressFunction, AddAddressFunction, RenameAddressFunction or an inline lambda.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.repository;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.core.database.DatabaseManager;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;

public class SavedAddressRepository {
    public static Completable saveToHistory(SavedAddress address) {
        if (address == null) {
            // The error reaches the caller only when the Completable is subscribed. Nothing is
            // thrown from this call.
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        // Clears the name on the caller's object, so the history entry carries no favorite name.
        address.setName(null);
        // subscribeOn starts the chain on a new thread, and observeOn moves the map and its
        // database calls to io. ignoreElement drops the returned address.
        return Single.just(address).subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io()).map(new SaveAddressFunction(address)).ignoreElement();
    }

    // Once the history holds 30 entries, removes every entry from the 30th on
    static void trimHistory() {
        List<SavedAddress> all = getSortedByDate();
        // With 32 entries, indices 29 to 31 are deleted and 29 remain. With 29 entries, nothing is
        // deleted. The ByDateComparator order decides which entries go.
        if (all.size() >= 30) {
            for (int i = 0; i < all.size(); i++) {
                if (i >= 29) {
                    SavedAddress a = all.get(i);
                    DatabaseManager.getInstance().getDatabase().savedAddressDao().delete(a);
                }
            }
        }
    }

    public static SavedAddress getAddressById(long id) throws IOException {
        // An id of 0 or below fails. Callers that wrap this in fromCallable get it as onError.
        if (id <= 0) {
            throw new IOException("Saved address must be grate than 0");
        }
        return DatabaseManager.getInstance().getDatabase().savedAddressDao().getById(id);
    }

    public static List<SavedAddress> getSortedByDate() {
        List<SavedAddress> list = DatabaseManager.getInstance().getDatabase().savedAddressDao().getHistory();
        // Collections.sort reorders the DAO's list in place, so that list must be modifiable.
        Collections.sort(list, new SavedAddress.ByDateComparator());
        return list;
    }

    public static List<SavedAddress> getSortedByName() {
        List<SavedAddress> list = DatabaseManager.getInstance().getDatabase().savedAddressDao().getFavorites();
        Collections.sort(list, new SavedAddress.ByNameComparator());
        return list;
    }

    public static int getFavoritesLimit() {
        return 20;
    }

    static SavedAddress findExisting(SavedAddress address) {
        // Matches by id only, so a row with the same title but another id is not found.
        return DatabaseManager.getInstance().getDatabase().savedAddressDao().findById(address.getId());
    }

    public static Completable addAddress(SavedAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        return Single.just(address).subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io()).map(new AddAddressFunction(address)).ignoreElement();
    }

    public static Completable addFavorite(SavedAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }
        // Checks the limit first, then the name, then either names an existing row or inserts a
        // new favorite.
        return Single.just(address).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.io()).map((SavedAddress a) -> {
            List<SavedAddress> favorites = getSortedByName();

            // With 20 favorites stored, a 21st is rejected.
            if (favorites.size() >= getFavoritesLimit()) {
                throw new IOException("Favorites list limit reached");
            }
            for (SavedAddress o : favorites) {
                if (o != null && o.getName() != null) {
                    if (o.getName().equalsIgnoreCase(address.getName())) {
                        throw new IOException("Item with the same name exists");
                    }
                }
            }

            SavedAddress existing = findExisting(address);
            if (existing != null) {
                // A row with this id that already has a name counts as a duplicate. An unnamed
                // history row gets the name and keeps its other columns, including the usage
                // count.
                if (!TextUtils.isEmpty(existing.getName())) {
                    throw new IOException("Item with the same name exists");
                }
                existing.setName(a.getName());
                DatabaseManager.getInstance().getDatabase().savedAddressDao().update(existing.getTitle(), existing.getAddress(), existing.getZone(), existing.getLat(), existing.getLon(), existing.getEntrance(), existing.getUsageCount(), existing.getComment(), existing.getId(), existing.getName(), existing.getFavoriteId());
                return existing;
            } else {
                // No row has this id, so the address goes through insertFavorite.
                DatabaseManager.getInstance().getDatabase().savedAddressDao().insertFavorite(a);
                return a;
            }
        }).ignoreElement();
    }

    public static List<SavedAddress> getAllAddresses() {
        return DatabaseManager.getInstance().getDatabase().savedAddressDao().getAll();
    }

    /**
     * Runs the same checks as addFavorite except the limit. favorite is handed to
     * RenameAddressFunction as the slot to free.
     */
    public static Completable updateAddress(SavedAddress address, Integer favorite) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }
        return Single.just(address).subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io()).map(new RenameAddressFunction(address, favorite)).ignoreElement();
    }

}
