/*
 * Lazily creates one DatabaseProvider and, on the first getDatabase call, one Room database in the
 * file addresses.db, which every later call reuses.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Process-wide access to the address database, opened on first use.
 */
public class DatabaseProvider {

    /**
     * Changing this name makes the app use a new, empty database file.
     */
    private static final String DATABASE_NAME = "addresses.db";

    private static DatabaseProvider instance = null;

    private AddressDatabase database;

    public static DatabaseProvider getInstance() {
        if (instance == null) {
            synchronized (DatabaseProvider.class) {
                if (instance == null) {
                    instance = new DatabaseProvider();
                }
            }
        }

        return instance;
    }

    /**
     * Opening needs the application context, so it must not happen before Application.onCreate.
     */
    public synchronized AddressDatabase getDatabase() {
        // The method is synchronized, so concurrent first calls still build only one database
        // instance.
        if (database == null) {
            database = Room.databaseBuilder(TaxophoneApplication.getAppContext(), AddressDatabase.class,
                    DATABASE_NAME).build();
        }
        return database;
    }
}
