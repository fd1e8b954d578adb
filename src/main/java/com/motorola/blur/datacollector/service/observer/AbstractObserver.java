/*
 * Turns rows from a content provider into capped per-contact history rows in the DataCollector
 * data table, while subclasses supply how a row maps to contact and message fields. A NEW change
 * runs onChange. It queries rows whose iterator column exceeds the value saved in private
 * preferences under the subclass name, asks fillValues to populate the shared mAV holder, copies
 * mAV into ContentValues and passes them to insertOrUpdateDataRowWithLimit. The findPerson helpers
 * resolve an address to contact ids stored in mAV. A DELETED change hands the intent's bundle to
 * deleteValues, and both paths then stamp a service-wide timestamp.
 */
package com.motorola.blur.datacollector.service.observer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.datacollector.service.BlurDataWatcherService;
import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;
import com.motorola.blur.provider.dataCollector.DataCollector;

public abstract class AbstractObserver {

    /**
     * Set by start, after handle returns, to the wall-clock time in milliseconds; it is static, so
     * every observer writes the same value.
     */
    public static long sLastTimeStamp = 0;
    protected static final String TAG = AbstractObserver.class.getSimpleName();
    static final String[] sProviderProjection = {PhoenixCompliantHelper.DEVICESETUP_ACCOUNTS_PROVIDERS_ID};
    /**
     * Each source flag is a single bit so callers can OR them into the mask findPerson tests; for
     * example SOURCE_PHONE | SOURCE_EMAIL is 18. SOURCE_ALL is -1, which has every bit set, so it
     * passes each test.
     */
    public static final int SOURCE_ALL = -1;
    public static final int SOURCE_EMAIL = 2;
    public static final int SOURCE_SMS = 4;
    public static final int SOURCE_MMS = 8;
    public static final int SOURCE_PHONE = 16;
    public static final int SOURCE_SOCIAL_MSG = 32;

    protected Context mContext;
    protected Handler mServiceHandler;
    protected Uri mUri;
    /**
     * Compared with ">" against the saved iterator to find new rows; the largest value seen in a
     * pass is what gets persisted.
     */
    protected String mIteratorColumn;
    /**
     * Read into mAV.mDate for each row and used to sort the query ascending.
     */
    protected String mTimeColumn;
    protected String[] mProjection;
    protected String mWhereRecent;
    protected String mSort;
    /**
     * Preference key for the saved iterator; it is the runtime subclass name, so each observer
     * type keeps its own position in the one shared preferences file.
     */
    protected String mKey;
    /**
     * True only when built through the six-argument constructor, even if the extra clause given
     * there is empty.
     */
    protected boolean mIsExplicitWhereRecent = false;
    protected long mCurrentCommunicationTime = -1;

    /**
     * A container to hold common DateBase column
     * names across different data types.
     */
    public static final class ActivityValues {

        /**
         * Filled per source row by fillValues and findPerson, then copied by onChange:
         * mRawContactId to data12, mDate to data4, mKind to data1, mSubject to data2, mBody to
         * data3, the three foreign ids to data5 through data7, mType to data8, mDataId to data11
         * and contact_data_id, and mContactId to contact_id; mTitle, mSpecial and mExtra are not
         * copied.
         */
        public String mTitle;
        public long mDate;
        public String mBody;
        public String mDataMimeType;

        public int mKind;

        public String mSubject;
        public String mSpecial;

        public long mRawContactId;

        public long mForiegnId1;
        public long mForiegnId2;
        public long mForiegnId3;
        public int mType;
        public int mExtra = 0;
        public long mDataId = 0;
        public long mContactId = 0;
    }

    /**
     * One instance per observer is reused for every row, so any field a subclass's fillValues
     * leaves unset keeps its value from the previous row or from the constructor.
     */
    protected ActivityValues mAV = new ActivityValues();

    /**
     *@param Context applicationContext
     *@param Uri uri
     *@param String[] projection
     *@param String _iteratorColumn needed for subsequent iterations
     *@param String _timeColumn needed for sorting
     */
    protected AbstractObserver(Context applicationContext, Uri uri,
            String[] projection, String _iteratorColumn, String _timeColumn) {
        mContext = applicationContext;
        mUri = uri;
        mIteratorColumn = _iteratorColumn;
        mTimeColumn = _timeColumn;
        mProjection = projection;
        // The single "?" is bound by onChange to the last saved iterator; with iterator column
        // "date" the clause is "date >? ".
        mWhereRecent = mIteratorColumn + " >? ";
        // Taken from the runtime class, so it names the concrete subclass rather than
        // AbstractObserver.
        mKey = getClass().getSimpleName();
        mSort = _timeColumn + " asc";
    }

    /**
     *@param Context applicationContext
     *@param Uri uri
     *@param String[] projection
     *@param String _iteratorColumn needed for subsequent iterations
     *@param String _timeColumn needed for sorting
     *@param String where_recent joined to the default _iteratorColumn test
     */
    protected AbstractObserver(Context applicationContext, Uri uri,
            String[] projection, String _iteratorColumn, String _timeColumn,
            String where_recent) {
        mContext = applicationContext;
        // The given clause is joined to the iterator test, whose single "?" onChange binds to the
        // last iterator.
        mIsExplicitWhereRecent = true;
        mUri = uri;
        mIteratorColumn = _iteratorColumn;
        mTimeColumn = _timeColumn;
        mProjection = projection;
        mKey = getClass().getSimpleName();
        mSort = _timeColumn + " ASC";

        // For example, an extra clause "type=1" with iterator column "date" yields "date >?  AND
        // (type=1)". The parentheses keep an OR inside the extra clause from binding to the
        // iterator test. A null or empty clause gives the same text as the other constructor.
        StringBuilder iteratorTest = new StringBuilder(mIteratorColumn + " >? ");
        if (!TextUtils.isEmpty(where_recent))
            iteratorTest.append(" AND (").append(where_recent).append(")");

        mWhereRecent = iteratorTest.toString();
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * findPerson queries the given contacts URI for the first matching row.
     *
     * if a matching contact is found then set fields of the mAV class.
     *
     * @param u is the contacts URI to query
     * @param rawContactId column holding the raw contact ID. Value may be null,
     *        then the raw contact ID is looked up by the data ID.
     * @param dataId column holding the data ID
     * @param contactId column holding the contact ID
     * */
    protected boolean findPerson(final Uri u,
            final String rawContactId,
            final String dataId,
            final String contactId) {
        boolean result = false;

        Cursor cursor = null;
        try {
            // The limit parameter asks the contacts provider for one row at most, and the loop
            // below also stops after the first row it reads.
            final Uri uri = u.buildUpon().appendQueryParameter(
                    PhoenixCompliantHelper.BLURCONTACTS_EXTENSIONS_QUERY_LIMIT, "1").build();
            Log.d(TAG, "findPerson query start, uri = " + uri.toString());
            // A null projection returns all columns, so the named columns only need to exist;
            // getColumnIndexOrThrow throws otherwise and the catch below turns that into false.
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                Log.d(TAG, "findPerson cursor count =" + cursor.getCount() );
                // -1 marks the case where the raw contact id must be looked up from the Data table
                // using the data id.
                final int colRawContactId = (rawContactId == null) ? -1 : cursor
                        .getColumnIndexOrThrow(rawContactId);
                final int colDataId = cursor.getColumnIndexOrThrow(dataId);
                final int colContactId = cursor.getColumnIndexOrThrow(contactId);

                // Runs at most once, since result becomes true after the first row; an empty
                // cursor leaves mAV untouched and returns false.
                while (result == false && cursor.moveToNext()) {
                    mAV.mDataId = cursor.getLong(colDataId);
                    if (colRawContactId != -1) {
                    mAV.mRawContactId = cursor.getLong(colRawContactId);
                    } else {
                        mAV.mRawContactId = queryRawContactId(mAV.mDataId);
                    }
                    mAV.mContactId = cursor.getLong(colContactId);
                    result = true;
                    Log.d(TAG, "Found RawContact " + String.valueOf(mAV.mRawContactId)
                            + " DataId " + String.valueOf(mAV.mDataId) + " ContactId "
                            + String.valueOf(mAV.mContactId) + " for URI "
                            + uri.toString());
                }
            }
        } catch (Exception e) {
            // Any exception, including one raised in queryRawContactId, is logged and reported as
            // no match; mAV fields already written for that row are not rolled back.
            Log.e(TAG, e + "findPerson Error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Resolves the raw contact that owns a Data row by matching the row's _id, starting from -1.
     * It has no catch, so exceptions reach the catch in findPerson.
     */
    private long queryRawContactId(long dataId) {
        Log.d(TAG, "try to query RawContactId by dataId:" + dataId);
        Cursor dataCursor = null;
        long rawContactId = -1L;
        try {
            dataCursor = mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                ContactsContract.Data._ID + "=?", new String[] { String.valueOf(dataId) }, null);
            dataCursor.moveToFirst();
            rawContactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }
        Log.d(TAG, "found rawContactId = " + rawContactId);
        return rawContactId;
    }

    /**
     * The phone lookup runs first and returns SOURCE_PHONE on a match. The email lookup runs only
     * when the phone bit is clear or found nothing, and yields SOURCE_EMAIL on a match. 0 means no
     * match or a null or empty address. For example, source 18 with a number that is in contacts
     * returns 16 without any email query.
     */
    protected int findPerson(final String addr, final int source) {

        int result = 0;

        if (!TextUtils.isEmpty(addr)) {

            if ((source & SOURCE_PHONE) != 0) {
                // find Person via phone number
                final Uri u = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                        Uri.encode(addr));
                // Passing null for the raw contact column makes findPerson resolve it through
                // queryRawContactId from the phone row's _id.
                if (findPerson(u, null, ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) {
                    return SOURCE_PHONE;
                }
            }

            if ((source & SOURCE_EMAIL) != 0) {
                // find Person via email address
                final Uri u = Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(addr));
                // Email lookup rows are read with a "raw_contact_id" column directly, so no second
                // query is made.
                if (findPerson(u, "raw_contact_id", ContactsContract.CommonDataKinds.Email._ID,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID)) {
                    result = SOURCE_EMAIL;
                }
            }
        }
        return result;
    }

    protected abstract boolean fillValues(Cursor newItemCursor);

    /**
     * The default ignores the intent; onChange in this class calls only the cursor-only form.
     */
    protected boolean fillValues(Intent intent, Cursor newItemCursor) {
        return fillValues(newItemCursor);
    }

    protected abstract boolean deleteValues(Bundle deletedBundle);

    protected abstract void handle(BlurDataWatcherService.Mode mode, Intent intent);

    public void start(BlurDataWatcherService.Mode mode, Intent intent) {
        // The subclass does its work first, so sLastTimeStamp marks when handling finished.
        handle(mode, intent);
        AbstractObserver.sLastTimeStamp = System.currentTimeMillis();
    }

    /**
     * Id of oldest data row with matching mimetype row for this contact.
     * If the oldest data row older than current communication time, ignore it.
     * @return data row _id of the oldest record, or 0 if no data is older than its time column.
     */
    protected long getOldestDataRow(Cursor cData, int columnIdIndex, int columnTimeIndex, long mCurrentCommunicationTime) {
        // Scans every row for the smallest time; ties keep the first row seen because the test is
        // strict. With an empty cursor earliestTime stays Long.MAX_VALUE, which exceeds any
        // communication time, so 0 is returned. For example, times 100 (id 7), 50 (id 9) and 200
        // (id 3) against a current time of 120 give 9; against a current time of 30 they give 0.
        long earliestTime = Long.MAX_VALUE;
        long DataId = 0;
        if (cData.moveToFirst()) {
            do {
                long thisTime = cData.getLong(columnTimeIndex);
                if (thisTime < earliestTime) {
                    earliestTime = thisTime;
                    DataId = cData.getLong(columnIdIndex);
                }
            } while (cData.moveToNext());
        }
        // if current communication is older than the oldest data item, don't insert it!
        if (earliestTime > mCurrentCommunicationTime) {
            Log.d(TAG, "Communication history item too old to insert,  time: "
                    + mCurrentCommunicationTime
                    + " (oldest time in database: "
                    + earliestTime
                    + " )");
            DataId = 0;
        }
        if (DataId > 0) {
            Log.d(TAG, "Earliest time: " + earliestTime + " Data ID: " + DataId);
        }
        return DataId;
    }

    /**
     * Insert values into the data DB.
     * Limit the number of items to be inserted. Any additional data added over
     * a certain limit will be replaced by the oldest one in the data DB.
     */
    public static final long MAX_HISTORY = 10;
    /**
     * Keeps at most MAX_HISTORY rows per raw contact and mimetype. Below the limit it inserts. At
     * or above it, it overwrites the row with the oldest data4 if that row is older than
     * mAV.mDate, and otherwise writes nothing. Returns the updated or inserted row's URI, or null
     * when nothing was written. For example, with 10 rows whose oldest data4 is 1000, an item
     * dated 2000 replaces that row and one dated 500 is dropped.
     */
    private Uri insertOrUpdateDataRowWithLimit(ContentValues values) {
        Uri insertedUri = null;
        int numRows = 0;

        final ContentResolver res = mContext.getContentResolver();
        boolean maxRowLimit = false;
        boolean querryError = false;
        Cursor cData = null;
        final Uri dataUri = DataCollector.Data.CONTENT_URI;
        try {
            // Find a row, if one exists
            final String[] projection = new String[] {"_id", "data4"};
            final String selection = "mimetype" + "=?" + " AND " + "data12" + "=?";
            // Mimetype and raw contact id come from mAV, so fillValues and findPerson must have
            // set them before this runs.
            final String[] selectionArgs = new String[]{mAV.mDataMimeType, Long.valueOf(mAV.mRawContactId).toString()};
            cData = res.query(dataUri, projection, selection, selectionArgs, null);
            // A null cursor leaves numRows at 0 and maxRowLimit false, so the item is inserted.
            if (cData != null) {
                numRows = cData.getCount();
                Log.v(TAG, "RawContactId: " + Long.valueOf(mAV.mRawContactId)
                    + " Communication history: " + Long.valueOf(numRows)
                    + " [Limit: " + String.valueOf(MAX_HISTORY) + "]");
                if (numRows >= MAX_HISTORY) {
                    maxRowLimit = true;
                    final int columnIdIndex = 0;
                    final int columnTimeIndex = 1;
                    final long oldestRowDataId = getOldestDataRow(cData, columnIdIndex, columnTimeIndex, mAV.mDate);
                    // getOldestDataRow() will compare the local communication time against the oldest data item,
                    // it will return 0 if no data older than the current item exist.
                    if(oldestRowDataId > 0)insertedUri = ContentUris.withAppendedId(dataUri, oldestRowDataId);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            insertedUri = null;
            // Marks the failure so that neither the update nor the insert runs and null is
            // returned.
            querryError = true;
        } finally {
            if (cData != null) {
                cData.close();
            }
        }
        if (!querryError) {
            if (insertedUri != null) {
                Log.d(TAG, "Updating oldest data row... " + insertedUri);
                int rowsUpdated = res.update(insertedUri
                        .buildUpon()
                        .appendQueryParameter(
                                ContactsContract.CALLER_IS_SYNCADAPTER,
                                "true")
                        .appendQueryParameter(
                                "moto_historydata", "true")
                        .build(),
                        values, null, null);
                // Zero rows changed means nothing was written, so the caller gets null and logs
                // the item as not saved.
                if (rowsUpdated == 0) {
                    Log.d(TAG, "Unable to replace old data row: " + insertedUri);
                    insertedUri = null;
                }
            } else if (!maxRowLimit) {
                Log.d(TAG, "Inserting row into URI: " + dataUri);
                insertedUri = res.insert(dataUri
                        .buildUpon()
                        .appendQueryParameter(
                                ContactsContract.CALLER_IS_SYNCADAPTER,
                                "true")
                        .appendQueryParameter(
                                "moto_historydata", "true")
                        .build(), values);
                Log.d(TAG, "Inserted data row: " + insertedUri);
            } else {
                Log.d(TAG, "Data too old to insert - Max history limit (" + String.valueOf(MAX_HISTORY) + ") reached: " + Long.valueOf(numRows));
            }
        }
        else {
            Log.d(TAG, "isError");
        }

        return insertedUri;
    }

    /**
     * Handles new or deleted items for this observer.
     */
    public void onChange(BlurDataWatcherService.Mode mode, Intent intent) {
        Cursor newItemCursor = null;
        long lastIterator = 0;

        switch (mode) {
            case NEW:
                // retrieve the most recent iteration from our private preferences
                final SharedPreferences sharedPref = mContext.getSharedPreferences(
                        AbstractObserver.class.getSimpleName(), Context.MODE_PRIVATE);
                // Defaults to 0 on the first run, so every row with a positive iterator counts as
                // new.
                lastIterator = sharedPref.getLong(mKey, 0);
                Log.d(TAG, mKey + ": lastUpdate=" + lastIterator);

                try {
                    // find new items based on iterator column greater than the
                    // last iterator
                    final String selection = mWhereRecent;

                    final ContentResolver res = mContext.getContentResolver();
                    final String[] selectionArgs = new String[] { Long
                            .toString(lastIterator) };

                    // Ascending time order means older items in a pass are written first, so each
                    // later item is compared against history that already includes them.
                    newItemCursor = res.query(mUri, mProjection, selection,
                            selectionArgs, mSort);
                    // Returning here still runs the finally block, but it skips the
                    // BlurDataWatcherService timestamp update at the end.
                    if (newItemCursor == null)
                        return;

                    final int count = newItemCursor.getCount();
                    Log.d(TAG, count + " new items since " + lastIterator
                            + " for " + mKey);
                    if (count > 0) {
                        // Tracks the largest iterator seen regardless of cursor order, because the
                        // iterator and time columns can differ.
                        long updateIterator = lastIterator;

                        final int columnTimeIndex = newItemCursor
                                .getColumnIndexOrThrow(mTimeColumn);
                        final int columnIteratorIndex = newItemCursor
                                .getColumnIndexOrThrow(mIteratorColumn);

                        while (newItemCursor.moveToNext()) {
                            final long currentMessageTime = newItemCursor
                                    .getLong(columnTimeIndex);
                            final long currentIteration = newItemCursor
                                    .getLong(columnIteratorIndex);

                            // Set before fillValues so mAV.mDate holds this row's time even when
                            // the subclass does not set it.
                            mAV.mDate = currentMessageTime;

                            if (updateIterator < currentIteration) {
                                updateIterator = currentIteration;
                            }

                            // retrieve the ContentValues based on the
                            // subclass -- notice that we don't need a
                            // ContentValues since we can use the cursor
                            // directly
                            if (fillValues(newItemCursor)) {
                                ContentValues values = new ContentValues();
                                values.put("data12", mAV.mRawContactId);
                                values.put("mimetype", mAV.mDataMimeType);
                                values.put("data4", mAV.mDate);
                                values.put("data1", mAV.mKind);
                                values.put("data2", mAV.mSubject);
                                values.put("data3", mAV.mBody);
                                values.put("data5", mAV.mForiegnId1);
                                values.put("data6", mAV.mForiegnId2);
                                values.put("data7", mAV.mForiegnId3);
                                values.put("data8", mAV.mType);
                                values.put("data11", mAV.mDataId); // contacts
                                                                   // data_id
                                values.put("contact_id", mAV.mContactId);
                                values.put("contact_data_id", mAV.mDataId);

                                // limit the number of history data
                                final Uri uri = insertOrUpdateDataRowWithLimit(values);
                                // A dropped or failed write is only logged; the iterator still
                                // advances past this row.
                                if (uri == null) {
                                    Log.d(TAG, "Data not saved for RawContactId:"
                                            + Long.valueOf(mAV.mRawContactId)
                                            + " MIME:" + mAV.mDataMimeType);
                                }
                            } else {
                                Log.d(TAG, "fillValues failed");
                            }
                        }
                        // Saved only after the whole loop, so an exception earlier in the pass
                        // leaves the old value and the next NEW pass queries the same rows again.
                        // For example, last value 100 and rows with iterators 120 and 150 store
                        // 150.
                        if (updateIterator > lastIterator) {
                            final SharedPreferences.Editor e = sharedPref
                                    .edit();
                            e.putLong(mKey, updateIterator);
                            e.commit();
                            Log.d(TAG, "lastUpdate now " + updateIterator);
                        }
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                } finally {
                    if (newItemCursor != null) {
                        newItemCursor.close();
                    }
                }
                break;

            case DELETED:
                // The DELETED path needs a non-null intent; its bundle goes straight to the
                // subclass's deleteValues.
                final Bundle deleteDataBundle = intent.getBundleExtra(
                        PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_BUNDLE);
                final boolean deleteStatus = deleteValues(deleteDataBundle);
                if (!deleteStatus) {
                    Log.d(TAG, "Delete values failed or values not found.");
                }
                break;

            default:

                break;
        }

        // Runs after NEW, DELETED and any other mode, except when the NEW query returned a null
        // cursor.
        BlurDataWatcherService.mLastTimeStamp = System.currentTimeMillis();
    }
}
