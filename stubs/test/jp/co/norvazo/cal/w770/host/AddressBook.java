/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not serve: contacts with a display name, their phone numbers and their
 * mail addresses, kept in an SQLite database and answered at Contacts.CONTENT_URI, Phone.CONTENT_URI
 * and Email.CONTENT_URI with the projection, selection and order that the app asks for, and, as on
 * the phone, only to an app granted READ_CONTACTS.
 */
package jp.co.norvazo.cal.w770.host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

public class AddressBook extends ContentProvider {

    private SQLiteDatabase db;

    /** The phone's contacts provider for this app process, empty. */
    public static AddressBook open() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its phone numbers; returns its id. */
    public String add(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        long id = db.insert("contacts", null, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            db.insert("phones", null, phone);
        }
        return String.valueOf(id);
    }

    /** Gives the contact with this id its mail addresses. */
    public void addMail(String id, String... addresses) {
        for (String address : addresses) {
            ContentValues mail = new ContentValues();
            mail.put(Email.CONTACT_ID, id);
            mail.put(Email.ADDRESS, address);
            db.insert("emails", null, mail);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_CONTACTS");
        }
        String table = uri.equals(Contacts.CONTENT_URI) ? "contacts" : uri.equals(Phone.CONTENT_URI) ? "phones"
                : uri.equals(Email.CONTENT_URI) ? "emails" : null;
        return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
