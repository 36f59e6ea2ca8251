/*
 * Keeps SavedAddress objects in HistoryAddresses through hand-built ContentValues and raw SQL on
 * the Room database's writable connection, which is fetched again on every call. Writes map model
 * fields to columns by name, turning favoriteId into the text Hash; every read goes through query,
 * which turns each cursor row back into a model with fromCursor and parses Hash back to an
 * integer. Recent addresses and favourites differ only in whether Name is null.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;

/**
 * SavedAddressDao over the table HistoryAddresses that AppDatabase_Impl creates: Title, Subtitle
 * (the address line), Entrance, Lat, Lon, ObtainedFrom (source), Count (usage count), LastTripDate
 * (date), Hash (the favoriteId as text; the unique index keeps one address per favourite) and
 * Name. The table has no columns for zone, comment, building name and city, so those are not
 * kept.
 */
public final class SavedAddressDaoImpl implements SavedAddressDao {

    private static final String TABLE = "HistoryAddresses";

    private final RoomDatabase database;

    public SavedAddressDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Fetched on each call, so the DAO keeps only the RoomDatabase and no connection of its own.
     */
    private SupportSQLiteDatabase getDb() {
        return database.getOpenHelper().getWritableDatabase();
    }

    @Override
    public void insert(SavedAddress address) {
        ContentValues values = new ContentValues();
        values.put("id", address.getId());
        values.put("Title", address.getTitle());
        values.put("Subtitle", address.getSubtitle());
        values.put("Entrance", address.getEntrance());
        values.put("Lat", address.getLat());
        values.put("Lon", address.getLon());
        values.put("ObtainedFrom", address.getSource());
        values.put("Count", address.getUsageCount());
        values.put("LastTripDate", address.getDate());
        // Example: favoriteId 7 is stored as "7"; a null favoriteId stores null, and SQLite's
        // unique index lets any number of rows have a null Hash.
        values.put("Hash", address.getFavoriteId() != null ? String.valueOf(address.getFavoriteId()) : null);
        values.put("Name", address.getName());
        // CONFLICT_REPLACE deletes any row clashing on id or on Hash before inserting; on failure
        // insert returns -1, and that value is written into the address.
        long id = getDb().insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values);
        address.setId(id);
    }

    @Override
    public void insertFavorite(SavedAddress address) {
        // Same row as insert; whether the address counts as a favourite depends only on its Name.
        insert(address);
    }

    @Override
    public void update(String title, String address, Integer zone, double lat, double lon, String entrance,
                       int usageCount, String comment, Long id, String name, Integer favoriteId) {
        ContentValues values = new ContentValues();
        values.put("Title", title);
        // The address argument fills Subtitle; zone and comment have no column and are dropped,
        // and ObtainedFrom and LastTripDate keep their old values.
        values.put("Subtitle", address);
        values.put("Lat", lat);
        values.put("Lon", lon);
        values.put("Entrance", entrance);
        values.put("Count", usageCount);
        values.put("Name", name);
        values.put("Hash", favoriteId != null ? String.valueOf(favoriteId) : null);
        // With CONFLICT_REPLACE, a new Hash equal to another row's Hash removes that other row
        // instead of failing.
        getDb().update(TABLE, SQLiteDatabase.CONFLICT_REPLACE, values, "`id` = ?", new Object[]{id});
    }

    @Override
    public void delete(SavedAddress address) {
        // The id wins: favoriteId is used only when the address has no id.
        if (address.getId() != null) {
            getDb().delete(TABLE, "`id` = ?", new Object[]{address.getId()});
        } else if (address.getFavoriteId() != null) {
            // Compared as text, the same form insert and update store it in.
            getDb().delete(TABLE, "`Hash` = ?", new Object[]{String.valueOf(address.getFavoriteId())});
        }
    }

    @Override
    public SavedAddress getById(long id) {
        List<SavedAddress> addresses = query("SELECT * FROM `HistoryAddresses` WHERE `id` = ?", new Object[]{id});
        // The first matching row, or null when none matches.
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    @Override
    public SavedAddress findById(Long id) {
        if (id == null) {
            return null;
        }
        return getById(id);
    }

    @Override
    public List<SavedAddress> getHistory() {
        // Any non-null Name, even an empty string, moves a row from history to favourites.
        return query("SELECT * FROM `HistoryAddresses` WHERE `Name` IS NULL", new Object[0]);
    }

    @Override
    public List<SavedAddress> getFavorites() {
        return query("SELECT * FROM `HistoryAddresses` WHERE `Name` IS NOT NULL", new Object[0]);
    }

    @Override
    public List<SavedAddress> getAll() {
        return query("SELECT * FROM `HistoryAddresses`", new Object[0]);
    }

    private List<SavedAddress> query(String sql, Object[] args) {
        List<SavedAddress> addresses = new ArrayList<>();
        // The cursor is closed in the finally block even when fromCursor throws partway through.
        Cursor cursor = getDb().query(sql, args);
        try {
            while (cursor.moveToNext()) {
                addresses.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return addresses;
    }

    private static SavedAddress fromCursor(Cursor cursor) {
        SavedAddress address = new SavedAddress();
        // Looked up once because it is used twice, for the null check and for the read.
        int lastTripDate = cursor.getColumnIndexOrThrow("LastTripDate");
        String hash = cursor.getString(cursor.getColumnIndexOrThrow("Hash"));
        address.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        address.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
        address.setSubtitle(cursor.getString(cursor.getColumnIndexOrThrow("Subtitle")));
        address.setEntrance(cursor.getString(cursor.getColumnIndexOrThrow("Entrance")));
        address.setLat(cursor.getDouble(cursor.getColumnIndexOrThrow("Lat")));
        address.setLon(cursor.getDouble(cursor.getColumnIndexOrThrow("Lon")));
        address.setSource(cursor.getString(cursor.getColumnIndexOrThrow("ObtainedFrom")));
        address.setUsageCount(cursor.getInt(cursor.getColumnIndexOrThrow("Count")));
        // A null LastTripDate becomes 0 instead of being read by getLong.
        address.setDate(cursor.isNull(lastTripDate) ? 0 : cursor.getLong(lastTripDate));
        // Integer.valueOf throws NumberFormatException for a Hash that is not a whole number,
        // which ends the query.
        address.setFavoriteId(hash != null ? Integer.valueOf(hash) : null);
        address.setName(cursor.getString(cursor.getColumnIndexOrThrow("Name")));
        return address;
    }
}
