/*
 * Declares the Room database of HistoryAddress rows at schema version 1; Room generates the
 * implementation and the DAO returned by historyAddressDao.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import ru.zenrenix.taxophone.provider.address.model.HistoryAddress;

/**
 * The app's Room database: recent and favorite addresses.
 */
@Database(entities = {HistoryAddress.class}, version = 1, exportSchema = false)
public abstract class AddressDatabase extends RoomDatabase {

    public abstract HistoryAddressDao historyAddressDao();
}
