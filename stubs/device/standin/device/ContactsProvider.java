/*
 * Stand-in for a phone's contacts provider (com.android.contacts), which Robolectric lacks: raw contacts and
 * their data rows, written through RawContacts and Data (applyBatch with back references included); each raw
 * contact makes a contact of its own (no joining of duplicates), named by its structured name, else by its
 * first phone number or email. Read through Contacts, RawContacts, Data and the Phone, Email and
 * StructuredPostal views, under the ContactsContract column names (data1…data15 hold each kind's fields).
 */
package standin.device;

import android.Manifest;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public class ContactsProvider extends DeviceProvider {

    private static final String NAME = "'" + StructuredName.CONTENT_ITEM_TYPE + "'";
    private static final String PHONE = "'" + Phone.CONTENT_ITEM_TYPE + "'";
    private static final String EMAIL = "'" + Email.CONTENT_ITEM_TYPE + "'";

    public ContactsProvider() {
        // The display name is set only when a data row is inserted. A structured name row always
        // replaces it, and otherwise whichever phone or email row comes first sets it. Nickname
        // and organization rows never set it, and later updates or deletes of data rows leave it
        // as it is. Android's contacts provider instead recomputes the name on such changes and
        // ranks a phone above an email.
        super(ContactsContract.AUTHORITY, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
                        + " display_name TEXT, lookup TEXT)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                        + " deleted INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                        + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
                "CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts BEGIN"
                        + " INSERT INTO contacts (name_raw_contact_id, lookup) VALUES (new._id, '0r' || new._id);"
                        + " UPDATE raw_contacts SET contact_id = (SELECT _id FROM contacts"
                        + " WHERE name_raw_contact_id = new._id) WHERE _id = new._id; END",
                "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
                        + " DELETE FROM data WHERE raw_contact_id = old._id;"
                        + " DELETE FROM contacts WHERE _id = old.contact_id; END",
                "CREATE TRIGGER data_added AFTER INSERT ON data BEGIN"
                        + " UPDATE contacts SET display_name = CASE new.mimetype WHEN " + NAME
                        + " THEN COALESCE(new.data1,"
                        + " NULLIF(TRIM(COALESCE(new.data2, '') || ' ' || COALESCE(new.data3, '')), ''))"
                        + " ELSE new.data1 END"
                        + " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = new.raw_contact_id)"
                        + " AND (new.mimetype = " + NAME
                        + " OR display_name IS NULL AND new.mimetype IN (" + PHONE + ", " + EMAIL + ")); END",
                "CREATE VIEW view_contacts AS SELECT _id, display_name, lookup, EXISTS (SELECT 1 FROM data"
                        + " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                        + " WHERE raw_contacts.contact_id = contacts._id AND mimetype = " + PHONE
                        + ") AS has_phone_number FROM contacts",
                "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " contacts.display_name AS display_name, contacts.lookup AS lookup FROM data"
                        + " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                        + " JOIN contacts ON contacts._id = raw_contacts.contact_id");
        route("contacts", "view_contacts", null, null, null);
        route("raw_contacts", "raw_contacts", "raw_contacts", null, null);
        route("data", "view_data", "data", null, null);
        route("data/phones", "view_data", null, "mimetype", Phone.CONTENT_ITEM_TYPE);
        route("data/emails", "view_data", null, "mimetype", Email.CONTENT_ITEM_TYPE);
        route("data/postals", "view_data", null, "mimetype", StructuredPostal.CONTENT_ITEM_TYPE);
    }
}
