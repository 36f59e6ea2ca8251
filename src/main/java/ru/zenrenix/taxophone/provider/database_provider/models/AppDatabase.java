/*
 * Declares the Room database with accessors for the news and saved-address DAOs. It also defines
 * three migrations that take the schema from version 1 to version 4 one step at a time. Each
 * migration only adds columns, so existing rows keep their data.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.RoomDatabase;

import ru.zenrenix.taxophone.core.news.data.dao.NewsDao;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SavedAddressDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract NewsDao getNewsDao();
    public abstract SavedAddressDao getHistoryAddressDao();

    /**
     * Version 1 to 2 adds a nullable Name column, so existing HistoryAddresses rows get NULL.
     */
    public static final androidx.room.migration.Migration MIGRATION_1_2 = new androidx.room.migration.Migration(1, 2) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
        }
    };

    public static final androidx.room.migration.Migration MIGRATION_2_3 = new androidx.room.migration.Migration(2, 3) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            // SQLite rejects adding a NOT NULL column without a non-null default, so DEFAULT 0 is
            // required here. It also fills existing rows.
            database.execSQL("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
            database.execSQL("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
            database.execSQL("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
        }
    };

    /**
     * Version 3 to 4 adds a nullable Version column to News. The resulting schema must match what
     * validateMigration in the implementation expects.
     */
    public static final androidx.room.migration.Migration MIGRATION_3_4 = new androidx.room.migration.Migration(3, 4) {
        @Override
        public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE News ADD COLUMN Version INTEGER DEFAULT NULL;");
        }
    };
}
