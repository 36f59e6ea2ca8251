package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.a0;
import androidx.room.h0;
import androidx.room.r0;
import androidx.room.y0.f_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.zenrenix.taxophone.core.news.data.dao.NewsDao;
import ru.zenrenix.taxophone.core.news.data.dao.NewsDaoImpl;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SavedAddressDao;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SavedAddressDaoImpl;

/**
 * Lazily creates one DAO of each kind and declares schema version 4.
 */
public final class AppDatabase_Impl extends AppDatabase {
  private volatile NewsDao newsDao;

  private volatile SavedAddressDao historyAddressDao;

  @Override
  public SavedAddressDao getHistoryAddressDao() {
    // Double-checked locking: the fields are volatile so other threads see a fully built DAO, and
    // the lock keeps a second instance from being built.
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
  protected h0 e() {
    return new h0(this, "News","HistoryAddresses");
  }

  @Override
  protected androidx.sqlite.db.c_2 f(a0 config) {
    // 4 must equal the target of the last migration, MIGRATION_3_4.
    final r0 _openCallback = new r0(config, new r0.a(4) {
      @Override
      public void a(androidx.sqlite.db.b _db) {
        // Columns, types and NOT NULL flags here must match the expected lists in h, or h throws
        // IllegalStateException.
        _db.p("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `ValidDate` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT, `IsAction` INTEGER NOT NULL, `PictureUrl` TEXT, `Version` INTEGER)");
        _db.p("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT)");
        // This statement has no IF NOT EXISTS, and the unique index rejects two rows with the same
        // Hash; h also expects this index.
        _db.p("CREATE UNIQUE INDEX `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        _db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to this callback below.
        _db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d403ead5ce9a84cd7a8bf76a05810c43\")");
      }

      @Override
      public void b(androidx.sqlite.db.b _db) {
        // Both tables are dropped with all their rows.
        _db.p("DROP TABLE IF EXISTS `News`");
        _db.p("DROP TABLE IF EXISTS `HistoryAddresses`");
      }

      @Override
      protected void c(androidx.sqlite.db.b _db) {
        // g may be null, so the loop is guarded.
        if (g != null) {
          for(int _i = 0, _size = g.size(); _i < _size; _i++) {
            g.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(androidx.sqlite.db.b _db) {
        // a_4 is assigned before p and the g callbacks run.
        a_4 = _db;
        p(_db);
        if (g != null) {
          for(int _i = 0, _size = g.size(); _i < _size; _i++) {
            g.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void h(androidx.sqlite.db.b _db) {
        // Initial capacity 11 equals the column count; the third argument is true exactly for the
        // NOT NULL columns.
        final HashMap<String, f_2.a> _columnsNews = new HashMap<String, f_2.a>(11);
        _columnsNews.put("id", new f_2.a("id", "INTEGER", false, 1));
        _columnsNews.put("ItemId", new f_2.a("ItemId", "INTEGER", false, 0));
        _columnsNews.put("Header", new f_2.a("Header", "TEXT", false, 0));
        _columnsNews.put("Body", new f_2.a("Body", "TEXT", false, 0));
        _columnsNews.put("CreateTime", new f_2.a("CreateTime", "INTEGER", false, 0));
        // ValidDate, IsAction and PictureUrl come from MIGRATION_2_3 and Version from
        // MIGRATION_3_4; nullability here matches those statements.
        _columnsNews.put("ValidDate", new f_2.a("ValidDate", "INTEGER", false, 0));
        _columnsNews.put("WasRead", new f_2.a("WasRead", "INTEGER", true, 0));
        _columnsNews.put("VtmKey", new f_2.a("VtmKey", "TEXT", false, 0));
        _columnsNews.put("IsAction", new f_2.a("IsAction", "INTEGER", true, 0));
        _columnsNews.put("PictureUrl", new f_2.a("PictureUrl", "TEXT", false, 0));
        _columnsNews.put("Version", new f_2.a("Version", "INTEGER", false, 0));
        final HashSet<f_2.b> _foreignKeysNews = new HashSet<f_2.b>(0);
        final HashSet<f_2.d_2> _indicesNews = new HashSet<f_2.d_2>(0);
        final f_2 _infoNews = new f_2("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final f_2 _existingNews = f_2.a(_db, "News");
        // A mismatch stops the open, and the message shows both the expected and the found table.
        if (! _infoNews.equals(_existingNews)) {
          throw new IllegalStateException("Migration didn't properly handle News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        final HashMap<String, f_2.a> _columnsHistoryAddresses = new HashMap<String, f_2.a>(11);
        _columnsHistoryAddresses.put("id", new f_2.a("id", "INTEGER", false, 1));
        _columnsHistoryAddresses.put("Title", new f_2.a("Title", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Subtitle", new f_2.a("Subtitle", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Entrance", new f_2.a("Entrance", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Lat", new f_2.a("Lat", "REAL", true, 0));
        _columnsHistoryAddresses.put("Lon", new f_2.a("Lon", "REAL", true, 0));
        _columnsHistoryAddresses.put("ObtainedFrom", new f_2.a("ObtainedFrom", "TEXT", false, 0));
        _columnsHistoryAddresses.put("Count", new f_2.a("Count", "INTEGER", true, 0));
        _columnsHistoryAddresses.put("LastTripDate", new f_2.a("LastTripDate", "INTEGER", false, 0));
        _columnsHistoryAddresses.put("Hash", new f_2.a("Hash", "TEXT", false, 0));
        // Added as nullable TEXT by MIGRATION_1_2, so the flag stays false.
        _columnsHistoryAddresses.put("Name", new f_2.a("Name", "TEXT", false, 0));
        final HashSet<f_2.b> _foreignKeysHistoryAddresses = new HashSet<f_2.b>(0);
        final HashSet<f_2.d_2> _indicesHistoryAddresses = new HashSet<f_2.d_2>(1);
        // Matches the unique index created above; a difference fails the check below.
        _indicesHistoryAddresses.add(new f_2.d_2("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
        final f_2 _infoHistoryAddresses = new f_2("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final f_2 _existingHistoryAddresses = f_2.a(_db, "HistoryAddresses");
        if (! _infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          throw new IllegalStateException("Migration didn't properly handle HistoryAddresses(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
      }
    }, "d403ead5ce9a84cd7a8bf76a05810c43", "e63d3480b76e591b9a13197d4ecb5dec");
    final androidx.sqlite.db.c_2.b.a _sqliteConfigBuilder = androidx.sqlite.db.c_2.b.a(config.b);
    _sqliteConfigBuilder.c(config.c);
    _sqliteConfigBuilder.b(_openCallback);
    final androidx.sqlite.db.c_2.b _sqliteConfig = _sqliteConfigBuilder.a();
    final androidx.sqlite.db.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }
}
