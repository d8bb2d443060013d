// Stand-in for the push SDK's notification storage: which notification ids and tags were shown, and
// under which id each local push was shown, in the Environment's database.
package com.pushwoosh.repository;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pushwoosh.environment.Environment;

public class NotificationStorage {
    public void saveShown(int notificationId, String tag) {
        ContentValues values = new ContentValues();
        values.put("notification_id", notificationId);
        values.put("tag", tag);
        Environment.getDbHelper().getWritableDatabase().insert("shown", null, values);
    }

    public void saveLocal(int localId, int notificationId, String tag) {
        ContentValues values = new ContentValues();
        values.put("local_id", localId);
        values.put("notification_id", notificationId);
        values.put("tag", tag);
        Environment.getDbHelper().getWritableDatabase()
                .insertWithOnConflict("local_push", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
