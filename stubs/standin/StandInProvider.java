/*
 * Stand-in for the content providers of the phone's other apps, which the host here does not
 * have: contacts, call log, SMS, MMS, threads and canonical addresses, email messages, device-setup
 * accounts and providers, visual voicemail and the communication-history table. Each registered
 * authority gets an in-memory SQLite database; a uri's table is its authority and first path
 * segment, with only the columns the observers read and write. Query parameters have no effect.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInProvider extends ContentProvider {

    private static final Map<String, String> SCHEMA = new HashMap<String, String>();

    static {
        final StringBuilder history = new StringBuilder("mimetype TEXT, contact_id INTEGER, contact_data_id INTEGER");
        for (int i = 1; i <= 16; i++) {
            history.append(", data").append(i).append(" TEXT");
        }
        SCHEMA.put("com.android.contacts/data", "raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT");
        SCHEMA.put("call_log/calls", "number TEXT, type INTEGER, date INTEGER, numbertype INTEGER, numberlabel TEXT");
        SCHEMA.put("sms/inbox", "address TEXT, body TEXT, subject TEXT, thread_id INTEGER, date INTEGER, sort_index INTEGER");
        SCHEMA.put("mms/inbox", "thread_id INTEGER, sub TEXT, sub_cs INTEGER, date INTEGER");
        SCHEMA.put("mms-sms/conversations", "recipient_ids TEXT, date INTEGER");
        SCHEMA.put("mms-sms/canonical-address", "address TEXT");
        SCHEMA.put("com.motorola.blur.email/message",
                "from_address TEXT, date_sent INTEGER, preview TEXT, subject TEXT, account_id INTEGER");
        SCHEMA.put("com.motorola.blur.setup/accounts", "providers_id INTEGER");
        SCHEMA.put("com.motorola.blur.setup/providers", "name TEXT");
        SCHEMA.put("com.motorola.blur.vvm/voicemail", "phone_number TEXT, time INTEGER");
        SCHEMA.put("com.motorola.blur.provider.datacollector/data", history.toString());
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every row is gone after shutdown or when the
        // process ends, unlike the platform providers, which keep their data on disk.
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    /** The quoted name of the uri's table, created on first use. */
    private String table(Uri uri) {
        final String key = uri.getAuthority() + "/" + uri.getPathSegments().get(0);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS \"" + key + "\" (_id INTEGER PRIMARY KEY, " + SCHEMA.get(key) + ")");
        return "\"" + key + "\"";
    }

    /** What the path selects beside the selection: a trailing /<id>, or the contact data rows of
     * .../phones/filter/<number> and .../emails/lookup/<address>. */
    private static final class Where {
        final String mSelection;
        final String[] mArgs;

        Where(Uri uri, String selection, String[] args) {
            final List<String> segments = uri.getPathSegments();
            final String last = segments.get(segments.size() - 1);
            String[] pathArgs = {};
            String pathSelection = null;
            if (segments.size() == 4) {
                // An exact text match on data1, unlike the Android contacts provider, whose phone
                // filter also matches the same number written in other formats.
                pathSelection = "mimetype=? AND data1=?";
                pathArgs = new String[] {
                        "phones".equals(segments.get(1)) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE, last};
            } else if (segments.size() > 1 && TextUtils.isDigitsOnly(last)) {
                pathSelection = "_id=?";
                pathArgs = new String[] {last};
            }
            mSelection = DatabaseUtils.concatenateWhere(pathSelection, selection);
            mArgs = args == null ? pathArgs : DatabaseUtils.appendSelectionArgs(pathArgs, args);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        final Where where = new Where(uri, selection, args);
        return mDb.query(table(uri), projection, where.mSelection, where.mArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        final Where where = new Where(uri, selection, args);
        return mDb.update(table(uri), values, where.mSelection, where.mArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        final Where where = new Where(uri, selection, args);
        return mDb.delete(table(uri), where.mSelection, where.mArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This is always null, unlike the Android contacts, call log and telephony providers,
        // which give a MIME type for the uris they serve.
        return null;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }
}
