/*
 * Creates every builder's table when the database is first made and, on a version change, lets
 * each builder upgrade its own table.
 */
package cn.sybedor.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SQLiteOpenHelper whose schema is the tables of its builders.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context mContext;
    private final TableBuilder2[] mBuilders;

    public DatabaseHelper(Context context, String name, int version, TableBuilder2... builders) {
        super(context, name, null, version);
        mContext = context;
        mBuilders = builders;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in the order the builders were passed to the constructor.
        for (TableBuilder2 builder : mBuilders)
            builder.onCreate(mContext, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (TableBuilder2 builder : mBuilders) {
            // A builder that returns false has its table dropped and rebuilt empty, losing its
            // rows; true keeps the table as the builder left it.
            if (!builder.onUpgrade(db, oldVersion, newVersion)) {
                db.execSQL("DROP TABLE IF EXISTS " + builder.getTableName());
                builder.onCreate(mContext, db);
            }
        }
    }
}
