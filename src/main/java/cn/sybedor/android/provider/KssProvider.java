/*
 * Routes every content URI of the app. onCreate resets the table caches, then gives each delegate
 * in turn a block of consecutive match codes. For each code it records the delegate and its
 * database helper, and it also records the call method names each delegate handles. Query, insert,
 * update, delete and type lookups match the URI, find that code's delegate and helper, and pass
 * both on. call() routes by method name, and a batch goes to a delegate only when that delegate
 * claims the first operation's code.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one ContentProvider of the cloud client. It owns the URI matcher and hands each URI to the
 * delegate that registered its match code: the file tree (FileProvider), the transfer queue
 * (TransProvider), users, share users, share folders and backup diffs.
 */
public class KssProvider extends AbsContentProvider {

    private static final String CALL_PATH = "call";

    /**
     * Shared with the delegates, which add their own patterns through registerMatch.
     */
    final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private final ArrayList<ProviderDelegate> mDelegates = new ArrayList<ProviderDelegate>();
    /** match code -> delegate */
    private final SparseArray<ProviderDelegate> mMatchDelegates = new SparseArray<ProviderDelegate>();
    /** match code -> SQLiteOpenHelper */
    private final SparseArray mHelpers = new SparseArray();
    /**
     * Maps a call() method name to the delegate that handles it. A later delegate that lists the
     * same name replaces an earlier one.
     */
    private final HashMap<String, ProviderDelegate> mCallDelegates = new HashMap<String, ProviderDelegate>();
    /**
     * The call URI's match code. It is one past the last delegate code, so it never clashes with
     * one.
     */
    private int mCallMatch;

    public static Uri getBaseUri() {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getAuthority());
    }

    /** Target of the call() methods. */
    public static Uri getContentUri() {
        return Uri.withAppendedPath(getBaseUri(), CALL_PATH);
    }

    @Override
    public boolean onCreate() {
        String authority = getAuthority();
        // The caches mirror this provider's tables, so they are read afresh.
        ContentResolver resolver = getContext().getContentResolver();
        KssFolder.getMap(resolver).clear();
        KssShareUser.getMap(resolver).reset();
        KssShareFolder.getMap(resolver).reset();
        mDelegates.add(new FileProvider(this, authority));
        mDelegates.add(new TransProvider(this, authority));
        mDelegates.add(new SimpleSubProvider(this, authority, KssUser.class));
        mDelegates.add(new KssShareUserProvider(this, authority));
        mDelegates.add(new KssShareFolderProvider(this, authority));
        mDelegates.add(new SimpleSubProvider(this, authority, FileDiff.class));

        // Codes start at 1. Example: if FileProvider registers 4 patterns, they take codes 1 to 4
        // and TransProvider starts at 5. The order of mDelegates therefore fixes every code.
        int base = 1;
        for (ProviderDelegate delegate : mDelegates) {
            delegate.onCreate();
            int count = delegate.registerMatch(uriMatcher, base);
            for (int i = base; i < base + count; i++) {
                mMatchDelegates.put(i, delegate);
            }
            base += count;
            // The delegate fills mHelpers itself, and getDatabase casts whatever it stored to
            // SQLiteOpenHelper.
            delegate.registerSQLiteOpenHelper(mHelpers);
            String[] methods = delegate.getCallMathed();
            if (methods != null) {
                for (String method : methods) {
                    mCallDelegates.put(method, delegate);
                }
            }
        }
        mCallMatch = base;
        uriMatcher.addURI(authority, CALL_PATH, mCallMatch);
        return true;
    }

    @Override
    public void shutdown() {
        // Each delegate is shut down before the base class.
        for (ProviderDelegate delegate : mDelegates) {
            delegate.shutdown();
        }
        super.shutdown();
    }

    private ProviderDelegate getDelegate(int match, Uri uri) {
        ProviderDelegate delegate = mMatchDelegates.get(match);
        // This covers UriMatcher.NO_MATCH and the call URI, neither of which has a delegate.
        if (delegate == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return delegate;
    }

    private SQLiteDatabase getDatabase(int match) {
        // Every operation opens the writable database, reads included.
        return ((SQLiteOpenHelper) mHelpers.get(match)).getWritableDatabase();
    }

    @Override
    protected boolean isCallUri(Uri uri) {
        return uriMatcher.match(uri) == mCallMatch;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        ProviderDelegate delegate = mCallDelegates.get(method);
        // An unknown method name returns null instead of throwing.
        return delegate == null ? null : delegate.call(method, arg, extras);
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        return getDelegate(match, uri).getType(uri, match);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        return getDelegate(match, uri).query(getDatabase(match), match, uri,
                projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insertItem(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        return getDelegate(match, uri).insert(getDatabase(match), match, uri, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = uriMatcher.match(uri);
        ProviderDelegate delegate = getDelegate(match, uri);
        // When the delegate cannot bulk insert for this code, the base class handles the insert.
        if (delegate.isSupportBulkInsert(match)) {
            return delegate.bulkInsert(getDatabase(match), match, uri, values);
        }
        return super.bulkInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        return getDelegate(match, uri).update(getDatabase(match), match, uri,
                values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        return getDelegate(match, uri).delete(getDatabase(match), match, uri,
                selection, selectionArgs);
    }

    /**
     * A batch whose first operation targets a match code its delegate batches itself goes to that
     * delegate; any other batch runs operation by operation.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        if (!operations.isEmpty()) {
            // Only the first operation's URI is checked. Once it matches, the whole batch goes to
            // that delegate, including later operations on other URIs.
            int match = uriMatcher.match(operations.get(0).getUri());
            // When the first URI has no delegate, the batch falls through to the base class
            // instead of throwing.
            ProviderDelegate delegate = mMatchDelegates.get(match);
            int[] batchMatches = delegate == null ? null : delegate.getMatchForApplyBatch();
            if (batchMatches != null) {
                for (int batchMatch : batchMatches) {
                    if (batchMatch == match) {
                        return delegate.applyBatch(getDatabase(match), match, operations);
                    }
                }
            }
        }
        return super.applyBatch(operations);
    }
}
