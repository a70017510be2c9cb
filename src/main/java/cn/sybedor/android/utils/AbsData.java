/*
 * A row is filled from a cursor, or starts empty as a new row. Setters go through set, which keeps
 * only real differences from the stored values in a pending set, and get reads the pending value
 * first. commitChange inserts everything or updates only the pending columns, then folds them into
 * the stored values, so afterwards needCommitChange is false. Subclasses give the table's Uri
 * through getBaseUri.
 */
package cn.sybedor.android.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A typed table row. Each column's type is given by the set that holds it (strings, ints, longs,
 * booleans). The row keeps its stored values and the changes made since; commitChange writes the
 * changes to the provider (an insert for a row that has no id yet, else an update of its Uri).
 */
public abstract class AbsData {

    private static final String ID = "_id";

    private final Set mStrings;
    private final Set mInts;
    private final Set mLongs;
    private final Set mBools;
    private final boolean mHasId;
    /**
     * Values as last read from the cursor or committed.
     */
    private final ContentValues mValues = new ContentValues();
    /**
     * Pending values that differ from mValues; emptied by a successful commit.
     */
    private final ContentValues mChanged = new ContentValues();

    /**
     * hasId: the row is addressed by its "_id" column (getId, getUri).
     */
    public AbsData(boolean hasId, Set strings, Set ints, Set longs, Set bools) {
        mHasId = hasId;
        // A null set becomes empty, so the contains checks below never see null.
        mStrings = orEmpty(strings);
        mInts = orEmpty(ints);
        mLongs = orEmpty(longs);
        mBools = orEmpty(bools);
    }

    public AbsData(Set strings, Set ints, Set longs, Set bools) {
        this(true, strings, ints, longs, bools);
    }

    /**
     * The row at the cursor's position; only the columns the cursor has are read.
     */
    public AbsData(Cursor c, boolean hasId, Set strings, Set ints, Set longs, Set bools) {
        this(hasId, strings, ints, longs, bools);
        for (int i = 0; i < c.getColumnCount(); i++) {
            String col = c.getColumnName(i);
            if (c.isNull(i)) {
                // A null column is kept as null only when it is typed; a column in none of the
                // sets is skipped, null or not.
                if (isTyped(col))
                    mValues.putNull(col);
            } else if (mInts.contains(col)) {
                mValues.put(col, c.getInt(i));
            } else if (mLongs.contains(col)) {
                mValues.put(col, c.getLong(i));
            } else if (mStrings.contains(col)) {
                mValues.put(col, c.getString(i));
            } else if (mBools.contains(col)) {
                // Stored as a Boolean from the int: 0 is false, any other value true.
                mValues.put(col, c.getInt(i) != 0);
            }
        }
    }

    private static Set orEmpty(Set set) {
        return set != null ? set : Collections.emptySet();
    }

    private boolean isTyped(String col) {
        return mInts.contains(col) || mLongs.contains(col) || mStrings.contains(col)
                || mBools.contains(col);
    }

    /**
     * The column's current value (changed or stored), or null.
     */
    public Object get(String column) {
        return mChanged.containsKey(column) ? mChanged.get(column) : mValues.get(column);
    }

    private void set(String column, Object value) {
        Object stored = mValues.get(column);
        // Setting a column back to its stored value drops the pending change: stored 4000, setInt
        // 4001, then setInt 4000 leaves nothing to commit.
        if (mValues.containsKey(column) && (stored == null ? value == null : stored.equals(value))) {
            mChanged.remove(column);
            return;
        }
        // Only setInt, setLong and setString call set, so a non-null value that isn't Integer or
        // Long is a String.
        if (value == null)
            mChanged.putNull(column);
        else if (value instanceof Integer)
            mChanged.put(column, (Integer) value);
        else if (value instanceof Long)
            mChanged.put(column, (Long) value);
        else
            mChanged.put(column, (String) value);
    }

    public int getInt(String column) {
        Object v = get(column);
        // Anything that isn't a Number reads as 0: null, a missing column, a string or a Boolean.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public void setInt(String column, int value) {
        set(column, Integer.valueOf(value));
    }

    public long getLong(String column) {
        Object v = get(column);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public void setLong(String column, long value) {
        set(column, Long.valueOf(value));
    }

    public String getString(String column) {
        Object v = get(column);
        // Any stored type becomes text, so an int column reads as its decimal digits.
        return v == null ? null : v.toString();
    }

    public void setString(String column, String value) {
        set(column, value);
    }

    /**
     * The "_id", or -1 for a row not yet stored.
     */
    public int getId() {
        // Without hasId the id is always -1, whatever the _id column holds.
        return mHasId && get(ID) != null ? getInt(ID) : -1;
    }

    /**
     * The row's Uri under getBaseUri(), or null while it isn't stored.
     */
    public Uri getUri() {
        int id = getId();
        // Only positive ids count as stored; with an id of 0, or without hasId, the Uri is null.
        return id > 0 ? ContentUris.withAppendedId(getBaseUri(), id) : null;
    }

    /**
     * Stored and changed values together; without includeId the "_id" is left out, without
     * includeNull the columns that are null.
     */
    public ContentValues getAllValues(boolean includeId, boolean includeNull) {
        ContentValues all = new ContentValues(mValues);
        all.putAll(mChanged);
        if (!includeId)
            all.remove(ID);
        if (!includeNull) {
            // Iterates a copy so that removing from all doesn't change the set being walked.
            for (Map.Entry<String, Object> e : new ContentValues(all).valueSet()) {
                if (e.getValue() == null)
                    all.remove(e.getKey());
            }
        }
        return all;
    }

    /**
     * The values changed since the last commit, with the "_id" when includeId.
     */
    public ContentValues getUncommitedValues(boolean includeId) {
        ContentValues values = new ContentValues(mChanged);
        // Without includeId, or with no stored id, any _id among the pending changes is removed as
        // well.
        if (includeId && getId() > 0)
            values.put(ID, getId());
        else
            values.remove(ID);
        return values;
    }

    public boolean needCommitChange() {
        return mChanged.size() > 0;
    }

    /**
     * Inserts the row when it has no id yet (and takes the new id), else updates it with the
     * changes; then the changes count as stored.
     */
    public void commitChange(ContentResolver resolver) {
        Uri uri = getUri();
        if (uri == null) {
            // The insert carries every value except _id, nulls included; a null result returns
            // early and keeps the changes pending, so a later commit tries again.
            Uri inserted = resolver.insert(getBaseUri(), getAllValues(false, true));
            if (inserted == null)
                return;
            mValues.putAll(mChanged);
            mChanged.clear();
            // The new id comes from the returned Uri, so later commits update that row; without
            // hasId getUri stays null and each commit inserts again.
            if (mHasId)
                mValues.put(ID, (int) ContentUris.parseId(inserted));
        } else if (needCommitChange()) {
            // Only pending columns are sent; with nothing pending, no provider call is made.
            resolver.update(uri, getUncommitedValues(false), null, null);
            mValues.putAll(mChanged);
            mChanged.clear();
        }
    }

    /**
     * Deletes the stored row; a row that isn't stored is left alone.
     */
    public void delete(ContentResolver resolver) {
        Uri uri = getUri();
        // A row without a positive id makes no provider call; the object keeps its values after a
        // delete.
        if (uri != null)
            resolver.delete(uri, null, null);
    }

    /**
     * The provider Uri of the row's table.
     */
    protected abstract Uri getBaseUri();

    /**
     * A row of a table that its own SQLiteOpenHelper holds, with no provider Uri.
     */
    public abstract static class AbsHelperData extends AbsData {

        public AbsHelperData(boolean hasId, Set strings, Set ints, Set longs, Set bools) {
            super(hasId, strings, ints, longs, bools);
        }

        public AbsHelperData(Cursor c, boolean hasId, Set strings, Set ints, Set longs,
                Set bools) {
            super(c, hasId, strings, ints, longs, bools);
        }

        protected abstract String getTableName();

        @Override
        protected Uri getBaseUri() {
            return null;
        }
    }
}
