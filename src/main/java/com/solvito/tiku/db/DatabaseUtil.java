package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's local database: one row per recorded video, keyed by its vod id.
 */
public class DatabaseUtil
{
    private static final String DB_NAME = "tiku.db";
    private static final String TABLE = "livevod";

    private final SQLiteDatabase db;

    public DatabaseUtil(Context context) {
        db = new SQLiteOpenHelper(context, DB_NAME, null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Reads the row of vodId. An id without a row gives a record whose status is "".
     */
    public LiveVod queryByVodId(String vodId) {
        LiveVod vod = new LiveVod();
        try (Cursor cursor = db.rawQuery("SELECT status, localPath FROM " + TABLE + " WHERE vodId = ?",
                new String[]{vodId})) {
            if (cursor.moveToFirst()) {
                vod.status = cursor.getString(0);
                vod.localPath = cursor.getString(1);
            }
        }
        return vod;
    }

    /**
     * Writes the record's status and localPath under vodId, making the row on the first write.
     */
    public void UpdateVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("vodId", vodId);
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
