/*
 * init builds one SQLiteOpenHelper for the process. insert writes a DmBean as one row, turning
 * each report list into JSON text, and opens or creates the database on first use. Nothing here
 * reads rows back.
 */
package com.oblevex.store.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.oblevex.store.bean.DmBean;

/**
 * The download records. The report URL lists are kept as JSON arrays.
 */
public class PublicDao {

    private static final String TABLE = "download";

    private static final Gson GSON = new Gson();
    /**
     * Null until init runs; calling insert before init throws a NullPointerException.
     */
    private static SQLiteOpenHelper helper;

    /**
     * Called once by the application.
     */
    public static void init(Context context) {
        helper = new SQLiteOpenHelper(context, "store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when store.db does not exist yet; _id autoincrements, so rows read
                // ORDER BY _id come back in insert order.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " package_name TEXT, app_id TEXT, app_name TEXT, icon_url TEXT, down_url TEXT,"
                        + " size TEXT, version_code TEXT, version_name TEXT, rep_dc TEXT, rep_install TEXT,"
                        + " rep_ac TEXT, rep_del TEXT, method TEXT, origin INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static void insert(DmBean bean) {
        ContentValues values = new ContentValues();
        values.put("package_name", bean.packageName);
        values.put("app_id", bean.appId);
        values.put("app_name", bean.appName);
        values.put("icon_url", bean.iconUrl);
        values.put("down_url", bean.downUrl);
        values.put("size", bean.size);
        values.put("version_code", bean.versionCode);
        values.put("version_name", bean.versionName);
        // Each list is stored as the text of one JSON array; a list of two URLs becomes a single
        // string.
        values.put("rep_dc", GSON.toJson(bean.repDc));
        values.put("rep_install", GSON.toJson(bean.repInstall));
        values.put("rep_ac", GSON.toJson(bean.repAc));
        values.put("rep_del", GSON.toJson(bean.repDel));
        values.put("method", bean.method);
        values.put("origin", bean.origin);
        // Every call adds a row: the same appid queued twice gives two rows.
        helper.getWritableDatabase().insert(TABLE, null, values);
    }
}
