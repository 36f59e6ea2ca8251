/*
 * Implements AppDatabase and lazily creates each DAO once, using double-checked locking. It
 * registers the News and HistoryAddresses tables with the invalidation tracker and can empty both
 * tables in one transaction. createOpenHelper builds a RoomOpenHelper whose delegate creates the
 * version 4 schema, drops tables, runs registered callbacks on create and open, and checks the
 * tables after migration against an expected column and index layout. The two hash strings passed
 * to that helper go with the schema, and the first is also written into room_master_table.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.zenrenix.taxophone.core.news.data.dao.NewsDao;
import ru.zenrenix.taxophone.core.news.data.dao.NewsDaoImpl;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SavedAddressDao;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SavedAddressDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile lets a DAO assigned inside the lock be seen by threads that read it on the unlocked
   * fast path.
   */
  private volatile NewsDao newsDao;

  private volatile SavedAddressDao historyAddressDao;

  @Override
  public SavedAddressDao getHistoryAddressDao() {
    // The unlocked check serves later calls. The second check inside the lock stops two racing
    // threads from each creating an instance.
    if (historyAddressDao != null) {
      return historyAddressDao;
    } else {
      synchronized(this) {
        if(historyAddressDao == null) {
          historyAddressDao = new SavedAddressDaoImpl(this);
        }
        return historyAddressDao;
      }
    }
  }

  @Override
  public NewsDao getNewsDao() {
    // This uses the same double-checked pattern as getHistoryAddressDao, locking on this database
    // object.
    if (newsDao != null) {
      return newsDao;
    } else {
      synchronized(this) {
        if(newsDao == null) {
          newsDao = new NewsDaoImpl(this);
        }
        return newsDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only tables named here are observed for changes, so a new table must be listed for its
    // observers to be notified.
    return new InvalidationTracker(this, "News","HistoryAddresses");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, if one fails,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `News`");
      _db.execSQL("DELETE FROM `HistoryAddresses`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint and VACUUM run after the transaction ends. VACUUM is skipped while an
      // outer transaction is still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 4 passed to Delegate is the schema version. It must equal the last target version of the
    // migrations in AppDatabase.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Columns, types and NOT NULL flags here must match the expected lists in
        // validateMigration, or it throws IllegalStateException.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT, `Version` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT)");
        // This statement has no IF NOT EXISTS, and the unique index rejects two rows with the same
        // Hash; validateMigration also expects this index.
        _db.execSQL("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This stores the same string that is passed as the first hash argument to RoomOpenHelper
        // below, in the fixed row id 42.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d403ead5ce9a84cd7a8bf76a05810c43\")");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Only the two app tables are dropped. room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `News`");
        _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mCallbacks may be null, so the loop is guarded.
        if (mCallbacks != null) {
          for(int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitInvalidationTracker and the mCallbacks
        // callbacks run.
        mDatabase = _db;
        // The invalidation tracker is set up with the newly opened database before the user
        // callbacks see it.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for(int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // TableInfo.Column takes a name, a type, a not-null flag and a primary key position. Here
        // only id has position 1.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(11);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0));
        _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0));
        _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0));
        _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0));
        _columnsNews.put("ValidDate", new TableInfo.Column("ValidDate", "INTEGER", false, 0));
        _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0));
        _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0));
        _columnsNews.put("IsAction", new TableInfo.Column("IsAction", "INTEGER", true, 0));
        _columnsNews.put("PictureUrl", new TableInfo.Column("PictureUrl", "TEXT", false, 0));
        _columnsNews.put("Version", new TableInfo.Column("Version", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(_db, "News");
        // Any difference in columns, types, nullability, primary key, foreign keys or indices
        // throws and aborts the open. For example, if IsAction had been added without NOT NULL,
        // its not-null flag would be false where true is expected.
        if (! _infoNews.equals(_existingNews)) {
          throw new IllegalStateException("Migration didn't properly handle News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<String, TableInfo.Column>(11);
        _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0));
        _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0));
        _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0));
        _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<TableInfo.Index>(1);
        // The index name and its uniqueness must match the CREATE UNIQUE INDEX statement in
        // createAllTables exactly.
        _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
        final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final TableInfo _existingHistoryAddresses = TableInfo.read(_db, "HistoryAddresses");
        // A database migrated from version 1 passes this check only because MIGRATION_1_2 added
        // the Name column.
        if (! _infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
      }
    }, "d403ead5ce9a84cd7a8bf76a05810c43", "e63d3480b76e591b9a13197d4ecb5dec");
    // The context and file name come from config, and config's sqliteOpenHelperFactory creates the
    // helper that uses the open callback above.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
