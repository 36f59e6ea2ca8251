/*
 * Reads and writes rows of the table News with plain SQL through the Room database's open helper,
 * not through generated DAO code. Every read goes through query, which turns each cursor row into
 * a NewsItem with fromCursor, and writes build their column values with toValues or set one
 * column. Dates are stored as epoch milliseconds and flags as 1 or 0. merge and deleteByIds each
 * run their writes in a single transaction, so those rows change together.
 */
package ru.zenrenix.taxophone.core.news.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * NewsDao over the table News that AppDatabase_Impl creates: ItemId, Header, Body (description),
 * CreateTime and ValidDate (expireTime) in milliseconds, WasRead, VtmKey (info), IsAction
 * (important), PictureUrl (comment) and Version (priority).
 */
public final class NewsDaoImpl implements NewsDao {

    private static final String TABLE = "News";

    private final RoomDatabase database;

    public NewsDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Every method, reads included, uses the writable database from Room's open helper.
     */
    private SupportSQLiteDatabase getDb() {
        return database.getOpenHelper().getWritableDatabase();
    }

    @Override
    public List<NewsItem> getByKey(String key) {
        return query("SELECT * FROM `News` WHERE `VtmKey` = ?", new Object[]{key});
    }

    @Override
    public void deleteByKey(String key) {
        getDb().delete(TABLE, "`VtmKey` = ?", new Object[]{key});
    }

    @Override
    public void delete(Long itemId, String key) {
        getDb().delete(TABLE, "`ItemId` = ? AND `VtmKey` = ?", new Object[]{itemId, key});
    }

    @Override
    public void merge(List<NewsItem> cachedItems, List<NewsItem> allItems) {
        SupportSQLiteDatabase db = getDb();
        // If an insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls back every row of this merge, not just the failed one.
        db.beginTransaction();
        try {
            for (NewsItem item : allItems) {
                if (cachedItems != null) {
                    // The match is by ItemId alone, whatever the key. For example, if cached item
                    // 5 is read and the new item 5 is unread, the new item is stored as read. An
                    // unread cached item never clears the read flag of an incoming item. The
                    // incoming NewsItem objects are changed in place.
                    for (NewsItem cached : cachedItems) {
                        if (cached.isRead() && cached.getItemId() != null && cached.getItemId().equals(item.getItemId())) {
                            item.setWasRead(true);
                        }
                    }
                }
                // With CONFLICT_REPLACE, SQLite deletes a row that clashes on a unique or primary
                // key and inserts this one in its place.
                db.insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, toValues(item));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<NewsItem> getByReadState(String key, boolean read) {
        // WasRead holds 1 or 0, so the boolean is bound as an int to match.
        return query("SELECT * FROM `News` WHERE `VtmKey` = ? AND `WasRead` = ?", new Object[]{key, read ? 1 : 0});
    }

    @Override
    public List<NewsItem> getSortedByReadState(String key, boolean read) {
        return query("SELECT * FROM `News` WHERE `VtmKey` = ? AND `WasRead` = ? ORDER BY `CreateTime` DESC",
                new Object[]{key, read ? 1 : 0});
    }

    @Override
    public void deleteByIds(List<Integer> itemIds) {
        SupportSQLiteDatabase db = getDb();
        db.beginTransaction();
        // One transaction for all deletes, so either all ids are removed or, on a failure, none
        // are. Rows are matched by ItemId under every key.
        try {
            for (Integer itemId : itemIds) {
                db.delete(TABLE, "`ItemId` = ?", new Object[]{itemId});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public NewsItem find(Long itemId, String key) {
        List<NewsItem> items = query("SELECT * FROM `News` WHERE `ItemId` = ? AND `VtmKey` = ? LIMIT 1",
                new Object[]{itemId, key});
        // LIMIT 1 gives at most one row, and no match yields null.
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public void setRead(Long itemId, String key, boolean read) {
        ContentValues values = new ContentValues();
        values.put("WasRead", read ? 1 : 0);
        // If no row has this id and key, nothing changes and no error is raised.
        getDb().update(TABLE, SQLiteDatabase.CONFLICT_NONE, values, "`ItemId` = ? AND `VtmKey` = ?", new Object[]{itemId, key});
    }

    private List<NewsItem> query(String sql, Object[] args) {
        List<NewsItem> items = new ArrayList<>();
        Cursor cursor = getDb().query(sql, args);
        // The cursor is closed in the finally block even when fromCursor throws, for example from
        // getColumnIndexOrThrow on a missing column.
        try {
            while (cursor.moveToNext()) {
                items.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static NewsItem fromCursor(Cursor cursor) {
        // These nullable columns are read with isNull first, so a NULL becomes null rather than a
        // number.
        int itemId = cursor.getColumnIndexOrThrow("ItemId");
        int createTime = cursor.getColumnIndexOrThrow("CreateTime");
        int validDate = cursor.getColumnIndexOrThrow("ValidDate");
        int version = cursor.getColumnIndexOrThrow("Version");
        NewsItem item = new NewsItem(
                cursor.isNull(itemId) ? null : cursor.getLong(itemId),
                cursor.getString(cursor.getColumnIndexOrThrow("Header")),
                cursor.getString(cursor.getColumnIndexOrThrow("Body")),
                cursor.isNull(createTime) ? null : new Date(cursor.getLong(createTime)),
                cursor.getString(cursor.getColumnIndexOrThrow("VtmKey")),
                cursor.getInt(cursor.getColumnIndexOrThrow("IsAction")) != 0,
                cursor.getString(cursor.getColumnIndexOrThrow("PictureUrl")),
                cursor.isNull(validDate) ? null : new Date(cursor.getLong(validDate)),
                cursor.isNull(version) ? null : cursor.getInt(version));
        // WasRead is not a constructor argument, so it is set afterwards. Any nonzero value means
        // read.
        item.setWasRead(cursor.getInt(cursor.getColumnIndexOrThrow("WasRead")) != 0);
        return item;
    }

    /**
     * Without the row id, so a stored item is a new row.
     */
    private static ContentValues toValues(NewsItem item) {
        ContentValues values = new ContentValues();
        values.put("ItemId", item.getItemId());
        values.put("Header", item.getHeader());
        values.put("Body", item.getDescription());
        // The dates are stored as epoch milliseconds, and a null date is stored as NULL.
        values.put("CreateTime", item.getCreateTime() != null ? item.getCreateTime().getTime() : null);
        values.put("ValidDate", item.expireTime != null ? item.expireTime.getTime() : null);
        values.put("WasRead", item.isRead() ? 1 : 0);
        values.put("VtmKey", item.getInfo());
        values.put("IsAction", item.isImportant() ? 1 : 0);
        values.put("PictureUrl", item.getComment());
        values.put("Version", item.getPriority());
        return values;
    }
}
