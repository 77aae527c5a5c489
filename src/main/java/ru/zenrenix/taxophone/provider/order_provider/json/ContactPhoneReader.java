/*
 * Looks up a phone number for a given contacts URI through the application's ContentResolver,
 * reading only the number column of the first row. It returns null when the query gives no cursor
 * or no rows.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Класс, который читает номер телефона адресной книги по готовому URI.
 */

public class ContactPhoneReader {

    public static String readPhoneNumber(Uri contactUri) {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};

        ContentResolver cr = TaxophoneApplication.getAppContext().getContentResolver();

        Cursor cursor = cr.query(contactUri, projection, null, null, null);

        String phone = null;
        // Only the first row is read, even if the URI matches several phone rows.
        if (cursor != null && cursor.moveToFirst()) {
            int number = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phone = cursor.getString(number);
        }

        // The cursor is closed on both the found and not-found paths; a null cursor has nothing to
        // close.
        if (cursor != null)
            cursor.close();

        return phone;
    }
}
