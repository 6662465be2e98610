package cn.obtevel.android.advertising;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

/**
 * The SDK's database: the config row from the init handshake, the image cache, the show counts
 * waiting to be uploaded and the stats row.
 */
public final class AdStatsStore extends SQLiteOpenHelper {
    public static final int IMAGE_CACHE = 1;

    private static AdStatsStore instance = null;

    /**
     * Seconds a cached entry stays valid, by cache type.
     */
    private final Hashtable maxAges = new Hashtable();

    private AdStatsStore(Context context) {
        super(context, "umob_sdk.db", null, 1);
        maxAges.put(IMAGE_CACHE, 86400);
    }

    public static synchronized AdStatsStore getInstance(Context context) {
        if (instance == null) {
            instance = new AdStatsStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The defaults are what a seeded row (initConfig) holds before any handshake.
        db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY AUTOINCREMENT, _aid TEXT,"
                + " _dis_flag INTEGER DEFAULT 0, _interval INTEGER DEFAULT -1, _slot_host TEXT,"
                + " _stat_host TEXT, _prov TEXT, _city TEXT, _isp TEXT, _ac TEXT, _ic TEXT,"
                + " _mode INTEGER DEFAULT 0, _bg_color TEXT, _text_color TEXT,"
                + " _transparent INTEGER DEFAULT -1, _img_max_age INTEGER DEFAULT 0,"
                + " _show_threshold INTEGER DEFAULT 20, _open_watermark INTEGER DEFAULT 1,"
                + " _preload INTEGER DEFAULT 1, _noad_interval INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE cache (_key TEXT PRIMARY KEY, _data BLOB, _time INTEGER)");
        db.execSQL("CREATE TABLE shows (_ad_id TEXT, _position INTEGER, _type INTEGER,"
                + " _count INTEGER DEFAULT 0, UNIQUE (_ad_id, _position, _type))");
        db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, _avg_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor queryConfig() {
        return getReadableDatabase().query("config", null, null, null, null, null, "_id");
    }

    /**
     * Seeds the config row with the table's defaults.
     */
    public void initConfig() {
        getWritableDatabase().insert("config", "_aid", new ContentValues());
    }

    /**
     * Writes the handshake's answer into the config row, creating it when there is none.
     */
    public void saveConfig(ContentValues values) {
        updateOrInsert("config", values);
    }

    /**
     * Updates the table's one row with the values, or inserts it when there is none.
     */
    private synchronized void updateOrInsert(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(table, values, null, null) == 0) {
            db.insert(table, null, values);
        }
    }

    public void setMaxAge(int cacheType, int seconds) {
        maxAges.put(cacheType, seconds);
    }

    /**
     * The cached data under key, or null when there is none or it is older than the image cache's
     * max age (an expired entry is deleted).
     */
    public byte[] loadCache(String key) {
        long oldest = System.currentTimeMillis() - 1000L * (Integer) maxAges.get(IMAGE_CACHE);
        SQLiteDatabase db = getWritableDatabase();
        db.delete("cache", "_key = ? AND _time < ?", new String[]{key, String.valueOf(oldest)});
        Cursor cursor = db.query("cache", new String[]{"_data"}, "_key = ?", new String[]{key},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void saveCache(String key, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("_key", key);
        values.put("_data", data);
        values.put("_time", System.currentTimeMillis());
        getWritableDatabase().replace("cache", null, values);
    }

    public void updateStats(ContentValues values) {
        updateOrInsert("stats", values);
    }

    /**
     * Records one show of one ad at one position, of the given type (1: shown).
     */
    public synchronized void recordShow(String adId, int adPosition, int type) {
        recordShows(adId, adPosition, type, 1);
    }

    synchronized void recordShows(String adId, int adPosition, int type, int count) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] key = {adId, adPosition, type};
        db.execSQL("INSERT OR IGNORE INTO shows (_ad_id, _position, _type) VALUES (?, ?, ?)", key);
        db.execSQL("UPDATE shows SET _count = _count + ? WHERE _ad_id = ? AND _position = ? AND _type = ?",
                new Object[]{count, adId, adPosition, type});
    }

    /**
     * The number of recorded shows of the given type, over all ads.
     */
    public synchronized int getShowCount(int type) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT TOTAL(_count) FROM shows WHERE _type = ?",
                new String[]{String.valueOf(type)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes out the recorded shows of the given type: returns them as {"ad_id", "position",
     * "count"} objects and deletes them from the table.
     */
    synchronized JSONArray takeShows(int type) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(type)};
        JSONArray shows = new JSONArray();
        Cursor cursor = db.query("shows", new String[]{"_ad_id", "_position", "_count"}, "_type = ?",
                args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                shows.put(new JSONObject().put("ad_id", cursor.getString(0))
                        .put("position", cursor.getInt(1)).put("count", cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }
        db.delete("shows", "_type = ?", args);
        return shows;
    }
}
