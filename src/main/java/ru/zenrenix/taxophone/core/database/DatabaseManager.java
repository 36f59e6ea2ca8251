/*
 * Gives the app one lazily built Room database: getInstance makes the single manager, and the
 * first getDatabase call builds AppDatabase on the application context with its three migrations,
 * then wraps it in Database, which hands out the DAOs.
 */
package ru.zenrenix.taxophone.core.database;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.news.data.dao.NewsDao;
import ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.dao.SavedAddressDao;

/**
 * Opens the app's Room database (AppDatabase, schema 4, with its migrations) on first use and
 * hands out its DAOs.
 */
public class DatabaseManager {

    private static final String DATABASE_NAME = "taxophone.db";

    private static DatabaseManager instance;

    private Database database;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Synchronized, so two threads calling at once cannot both build a database; later calls
     * return the same wrapper.
     */
    public synchronized Database getDatabase() {
        if (database == null) {
            // Migrations step an older file 1→2, 2→3, 3→4; Room fails when first opening a file
            // whose version no migration path covers.
            AppDatabase appDatabase = Room.databaseBuilder(TaxophoneApplication.instance(), AppDatabase.class, DATABASE_NAME)
                    .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4)
                    .build();
            database = new Database(appDatabase);
        }
        return database;
    }

    /**
     * The DAOs of the opened AppDatabase.
     */
    public static final class Database {

        private final AppDatabase appDatabase;

        /**
         * Package-private, so code outside this package gets a Database only through getDatabase.
         */
        Database(AppDatabase appDatabase) {
            this.appDatabase = appDatabase;
        }

        public NewsDao newsDao() {
            return appDatabase.getNewsDao();
        }

        public SavedAddressDao savedAddressDao() {
            return appDatabase.getHistoryAddressDao();
        }
    }
}
