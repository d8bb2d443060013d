// Stand-in for the push SDK's database: a SQLite file with the shown notifications and the ids that
// local pushes were shown under.
package com.pushwoosh.core.environment.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelperImpl extends SQLiteOpenHelper implements DbHelper {
    public DbHelperImpl(Context context) {
        super(context, "push.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shown (notification_id INTEGER, tag TEXT)");
        db.execSQL("CREATE TABLE local_push (local_id INTEGER PRIMARY KEY, notification_id INTEGER, tag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
