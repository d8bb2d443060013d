// Stand-in for the push SDK's database access: the database that NotificationStorage writes to.
package com.pushwoosh.core.environment.db;

import android.database.sqlite.SQLiteDatabase;

public interface DbHelper {
    SQLiteDatabase getWritableDatabase();
}
