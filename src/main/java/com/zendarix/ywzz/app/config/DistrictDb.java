/*
 * Provides a bundled SQLite table of districts and reads its provinces and cities. The table is
 * copied from the District.db asset into the cache parent directory. initialize must be called
 * first: it stores the context that every later open uses, and it makes sure a version 1 database
 * is on disk, replacing any file with another version. Each query opens the file, walks its cursor
 * into a list of maps, and closes both before returning.
 */
package com.zendarix.ywzz.app.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import breeze.data.KeyValueMap;
import breeze.util.FileIoUtil;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DistrictDb {
    /**
     * Null until initialize runs, so a query made before then has no context to open the file
     * with.
     */
    private static Context context;
    public static void initialize(Context context) {
        DistrictDb.context = context;
        String path = MediaPathUtil.getCacheParentDirectory(context) + "/data/District.db";
        if(!FileUtils.exists(path)) {
            copyDatabase(context);
        } else {
            // The existing file is opened only to read its stored schema version. Any value other
            // than 1 causes the file to be deleted and copied again from the asset.
            SQLiteDatabase db = context.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);
            // 数据库版本
            if(1 != db.getVersion()) {
                // 删除旧数据库
                FileUtils.delete(path);
                // 复制新数据库
                copyDatabase(context);
            }
            db.close();
        }
    }

    public static List<KeyValueMap> queryProvinces() {
        SQLiteDatabase database = openDatabase();
        List<KeyValueMap> list = new ArrayList<>();
        // Top-level rows have parentid 0, and ids up to 31 are taken as provinces.
        Cursor c = database.rawQuery("SELECT id,name FROM district WHERE parentid = 0 and id <= 31", null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        c.moveToFirst();
        while(!c.isAfterLast()) {
            KeyValueMap item = new KeyValueMap();
            item.put("", c.getString(c.getColumnIndex("")));
            item.put("name", c.getString(c.getColumnIndex("name")));
            list.add(item);
            c.moveToNext();
        }
        c.close();
        database.close();
        return list;
    }

    public static List<KeyValueMap> queryCities(String parentid) {
        SQLiteDatabase database = openDatabase();
        List<KeyValueMap> list = new ArrayList<>();
        // Cities are the rows above id 31 whose parentid matches the given id, which is passed as
        // a bound argument.
        Cursor c = database.rawQuery("SELECT id,name FROM district WHERE id > 31 and parentid = ?", new String[]{parentid});
        c.moveToFirst();
        while(!c.isAfterLast()) {
            KeyValueMap item = new KeyValueMap();
            item.put("", c.getString(c.getColumnIndex("")));
            item.put("name", c.getString(c.getColumnIndex("name")));
            list.add(item);
            c.moveToNext();
        }
        c.close();
        database.close();
        return list;
    }

    private static SQLiteDatabase openDatabase() {
        return context.openOrCreateDatabase(MediaPathUtil.getCacheParentDirectory(context) + "/data/District.db", Context.MODE_PRIVATE, null);
    }

    private static void copyDatabase(Context context) {
        try {
            FileIoUtil.writeStream(MediaPathUtil.getCacheParentDirectory(context) + "/data/District.db", context.getResources().getAssets().open("District.db"));
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
