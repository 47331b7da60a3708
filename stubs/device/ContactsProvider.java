/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the
 * Robolectric host lacks. It keeps raw contacts and their data rows (names and phone numbers)
 * in an in-memory SQLite database and answers the URIs the app queries and inserts into:
 * Contacts, Contacts/#, RawContacts, Data, CommonDataKinds.Phone and PhoneLookup.
 * The host (the start and the tests) registers it; one raw contact makes one contact.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT_ID = 2, RAW_CONTACTS = 3, RAW_CONTACT_ID = 4,
            DATA = 5, PHONES = 6, PHONE_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        String name = "(SELECT n.data1 FROM data n JOIN raw_contacts nr ON n.raw_contact_id = nr._id"
                + " WHERE nr.contact_id = r.contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "' LIMIT 1)";
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, " + name
                + " AS display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
        db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, " + name + " AS display_name,"
                + " EXISTS (SELECT 1 FROM view_data p WHERE p.contact_id = r.contact_id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r GROUP BY r.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The device's provider knows the LOCALIZED collation; plain SQLite here does not.
        if (sortOrder != null) sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        switch (MATCHER.match(uri)) {
            case CONTACT_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case CONTACTS:
                qb.setTables("view_contacts");
                break;
            case RAW_CONTACT_ID:
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
            case RAW_CONTACTS:
                qb.setTables("raw_contacts");
                break;
            case PHONES:
                qb.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            case DATA:
                qb.setTables("view_data");
                break;
            case PHONE_LOOKUP:
                return lookUpPhone(uri.getLastPathSegment());
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private Cursor lookUpPhone(String number) {
        MatrixCursor result = new MatrixCursor(new String[] { "_id", "display_name", "number" });
        Cursor c = db.rawQuery("SELECT contact_id, display_name, data1 FROM view_data WHERE mimetype = ?",
                new String[] { Phone.CONTENT_ITEM_TYPE });
        while (c.moveToNext()) {
            if (PhoneNumberUtils.compare(number, c.getString(2))) {
                result.addRow(new Object[] { c.getLong(0), c.getString(1), c.getString(2) });
            }
        }
        c.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                long rawId = db.insert("raw_contacts", "account_name", values);
                ContentValues link = new ContentValues();
                link.put("contact_id", rawId);
                db.update("raw_contacts", link, "_id = ?", new String[] { String.valueOf(rawId) });
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
            case DATA:
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no contact rows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app deletes no contact rows");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
