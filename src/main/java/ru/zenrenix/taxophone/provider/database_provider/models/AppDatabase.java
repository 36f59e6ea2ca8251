package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.p0;

import ru.zenrenix.taxophone.core.news.data.dao.NewsDao;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SavedAddressDao;

/**
 * Schema versions step by one; each migration must leave tables matching the checks in
 * AppDatabase_Impl.
 */
public abstract class AppDatabase extends p0 {
    public abstract NewsDao getNewsDao();
    public abstract SavedAddressDao getHistoryAddressDao();

    public static final androidx.room.x0.a MIGRATION_1_2 = new androidx.room.x0.a(1, 2) {
        @Override
        public void a(androidx.sqlite.db.b database) {
            database.p("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT;");
        }
    };

    public static final androidx.room.x0.a MIGRATION_2_3 = new androidx.room.x0.a(2, 3) {
        @Override
        public void a(androidx.sqlite.db.b database) {
            // SQLite needs a default to add a NOT NULL column, so existing rows get IsAction 0.
            database.p("ALTER TABLE News ADD COLUMN IsAction INTEGER NOT NULL DEFAULT 0;");
            database.p("ALTER TABLE News ADD COLUMN PictureUrl TEXT DEFAULT NULL;");
            database.p("ALTER TABLE News ADD COLUMN ValidDate INTEGER DEFAULT NULL;");
        }
    };

    public static final androidx.room.x0.a MIGRATION_3_4 = new androidx.room.x0.a(3, 4) {
        @Override
        public void a(androidx.sqlite.db.b database) {
            // Version 4 is the one declared in AppDatabase_Impl; a new version needs a migration
            // here as well.
            database.p("ALTER TABLE News ADD COLUMN Version INTEGER DEFAULT NULL;");
        }
    };
}
