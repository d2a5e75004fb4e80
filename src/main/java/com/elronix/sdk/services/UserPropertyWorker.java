/*
 * Keeps user properties in a local SQLite database and uploads queued changes to a server in one
 * POST request. enqueueSet and enqueueSetOnce write each property to two places in one
 * transaction: a local value table that is mirrored in memory for reads, and a pending table keyed
 * by property and operation. Once pending rows have waited at least DEBOUNCE_MS, tick calls
 * flushNow. flushNow takes a snapshot of the pending rows under the object lock, then releases the
 * lock for the network call. The response callback deletes the rows that were sent and records
 * sent set_once keys, so later set_once calls for those keys are skipped. The in-memory caches,
 * the database handle and the upload flags are read and written under this object's monitor.
 */
package com.elronix.sdk.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elronix.sdk.MetricConfig;
import com.elronix.sdk.network.NetworkClient;
import com.elronix.sdk.network.NetworkState;
import com.elronix.sdk.utils.MetricLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * UserPropertyWorker
 *
 * Stores user properties locally and pushes them in bulk.
 */
public class UserPropertyWorker {

    /**
     * Asked for the user id each time a flush builds its payload, so the payload carries the id
     * current at upload time, not the one at enqueue time.
     */
    public interface IdentityProvider {
        String getUserId();
    }

    private static final String DB_NAME = "elronix_user_properties.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_LOCAL = "local_props";
    private static final String TABLE_PENDING = "pending_props";
    private static final String TABLE_SET_ONCE = "set_once_done";

    /**
     * Operation codes stored in op_type. They are part of the pending primary key, so one key can
     * have a pending set and a pending set_once at the same time.
     */
    private static final int OP_SET = 0;
    private static final int OP_SET_ONCE = 1;

    /**
     * Minimum age, in milliseconds, of the oldest pending change before tick starts a flush.
     */
    private static final long DEBOUNCE_MS = 200L;

    private static final String COL_KEY = "prop_key";
    private static final String COL_VALUE = "prop_value";
    private static final String COL_OP_TYPE = "op_type";
    private static final String COL_VALUE_JSON = "value_json";
    private static final String COL_UPDATED_AT = "updated_at";

    private final Context context;
    private final MetricConfig config;
    private final NetworkClient networkClient;
    private final UserPropertyDbHelper dbHelper;
    private final IdentityProvider identityProvider;

    /**
     * In-memory copies of the local value table and the set_once-done table. loadCaches rebuilds
     * them wholesale after each transactional write.
     */
    private final Map<String, String> localProps = new HashMap<>();
    private final Set<String> setOnceDone = new HashSet<>();

    private SQLiteDatabase database;
    /**
     * Time the debounce clock was started; 0 means no pending rows are known to be waiting.
     * isUploading keeps a second flush from starting while a request is outstanding.
     */
    private long firstPendingAtMs = 0L;
    private boolean isUploading = false;

    public UserPropertyWorker(Context context,
                              MetricConfig config,
                              NetworkClient networkClient,
                              IdentityProvider identityProvider) {
        // Keeps the application context for the database helper and the reachability check, rather
        // than whatever context the caller passed.
        this.context = context.getApplicationContext();
        this.config = config;
        this.networkClient = networkClient;
        this.identityProvider = identityProvider;
        this.dbHelper = new UserPropertyDbHelper(this.context);

        bootstrap();
    }

    private synchronized void bootstrap() {
        try {
            ensureDb();
            loadCaches();

            // Rows left pending by an earlier run start the debounce clock here, so the first tick
            // after 200 ms uploads them. Failures are only logged, and the worker is still
            // constructed.
            if (pendingCount() > 0) {
                firstPendingAtMs = System.currentTimeMillis();
            }
        } catch (Exception e) {
            MetricLogger.error("Failed to bootstrap user property database", e);
        }
    }

    public synchronized void enqueueSet(Map<String, Object> properties) {
        if (properties == null || properties.isEmpty()) return;

        SQLiteDatabase db = ensureDb();
        db.beginTransaction();

        boolean added = false;
        try {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String key = normalizedKey(entry.getKey());
                // Null and blank keys are skipped, and other keys are trimmed, so " score " is
                // stored as "score".
                if (key == null) continue;

                // The local table keeps a display string and the pending table keeps typed JSON. A
                // later set of the same key replaces the pending set row, so only the latest value
                // is sent.
                upsertLocal(db, key, valueToString(entry.getValue()));
                upsertPending(db, key, OP_SET, valueToJson(entry.getValue()), now);
                added = true;
            }

            // Returning without setTransactionSuccessful makes the endTransaction in finally roll
            // back, and nothing was written in this case.
            if (!added) {
                return;
            }

            // The limit is applied and the caches reloaded while the transaction is still open, so
            // these reads see the rows just written on this connection.
            enforcePendingLimit(db);
            db.setTransactionSuccessful();
            loadCaches();
            markPendingIfNeeded();
        } catch (Exception e) {
            MetricLogger.error("Failed to enqueue user properties", e);
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void enqueueSetOnce(Map<String, Object> properties) {
        if (properties == null || properties.isEmpty()) return;

        SQLiteDatabase db = ensureDb();
        db.beginTransaction();

        boolean added = false;
        try {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String key = normalizedKey(entry.getKey());
                // Keys whose set_once was already uploaded are skipped entirely, including their
                // local value. A key given set_once twice before upload keeps only the second
                // value, because its pending row is replaced. Example: set_once coins=5, then
                // coins=7 before a flush, sends 7.
                if (key == null || setOnceDone.contains(key)) continue;

                upsertLocal(db, key, valueToString(entry.getValue()));
                upsertPending(db, key, OP_SET_ONCE, valueToJson(entry.getValue()), now);
                added = true;
            }

            if (!added) {
                return;
            }

            enforcePendingLimit(db);
            db.setTransactionSuccessful();
            loadCaches();
            markPendingIfNeeded();
        } catch (Exception e) {
            MetricLogger.error("Failed to enqueue set_once user properties", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Meant to be called periodically. Example: if the clock started at 1000 ms, a tick at 1150
     * returns and a tick at 1200 or later calls flushNow. The check runs under the lock, but
     * flushNow is called after the lock is released because flushNow takes it itself.
     */
    public void tick() {
        synchronized (this) {
            if (!hasPendingLocked()) return;
            if (System.currentTimeMillis() - firstPendingAtMs < DEBOUNCE_MS) return;
        }
        flushNow();
    }

    public void flushNow() {
        List<PendingRow> snapshot;
        synchronized (this) {
            if (isUploading) return;
            // When the device is offline or the client's breaker is open, rows stay pending and
            // the debounce clock keeps running, so the next tick tries again.
            if (!NetworkState.isReachable(context) || networkClient.isBreakerOpen()) return;

            // The snapshot keeps each row's exact JSON text. markSnapshotSuccess later uses that
            // text to delete only the rows that did not change during the upload.
            snapshot = loadPendingRows();
            if (snapshot.isEmpty()) {
                firstPendingAtMs = 0L;
                return;
            }

            // From here the lock is released while the request is built and sent. isUploading
            // keeps other flushes out until the callback or the catch block clears it.
            isUploading = true;
        }

        Map<String, Object> properties = new HashMap<>();
        Map<String, Object> setOnceProps = new HashMap<>();
        List<String> setOnceKeys = new ArrayList<>();

        // Rows are split by operation. Because the pending primary key is (key, op), each map gets
        // at most one entry per key.
        for (PendingRow row : snapshot) {
            if (row.opType == OP_SET_ONCE) {
                setOnceProps.put(row.key, row.value);
                setOnceKeys.add(row.key);
            } else {
                properties.put(row.key, row.value);
            }
        }

        if (properties.isEmpty() && setOnceProps.isEmpty()) {
            synchronized (this) {
                isUploading = false;
                firstPendingAtMs = pendingCount() == 0 ? 0L : System.currentTimeMillis();
            }
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("game_id", config.gameId);
            payload.put("user_id", identityProvider.getUserId());

            // Sets go out under "properties" and set_once values under "set_once_properties", so
            // the server applies a set_once value only to a key that has none, and a pending set
            // of the same key keeps its value.
            payload.put("properties", toJson(properties));
            payload.put("set_once_properties", toJson(setOnceProps));

            String url = config.apiEndpoint + "/api/v1/users/properties";
            // The callback takes the worker's lock itself. On failure the rows stay pending and
            // the clock restarts, so the next attempt waits another DEBOUNCE_MS.
            networkClient.sendPost(url, payload.toString(), (success, message) -> {
                synchronized (UserPropertyWorker.this) {
                    isUploading = false;
                    if (success) {
                        markSnapshotSuccess(snapshot, setOnceKeys);
                    } else {
                        firstPendingAtMs = System.currentTimeMillis();
                        MetricLogger.warn("User properties upload failed: " + message);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building or handing off the request clears the upload flag so later
            // flushes are not blocked, and restarts the debounce clock.
            synchronized (this) {
                isUploading = false;
                firstPendingAtMs = System.currentTimeMillis();
            }
            MetricLogger.error("Failed to flush user properties", e);
        }
    }

    /**
     * Returns a copy, so callers cannot change the cache.
     */
    public synchronized Map<String, String> getAllLocal() {
        return new HashMap<>(localProps);
    }

    /**
     * The key is looked up as given, without the trimming applied on writes, so " level " does not
     * find a value stored under "level".
     */
    public synchronized String getLocal(String key, String defaultValue) {
        String value = localProps.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Writes only the local table and cache, not the pending table, so this call queues nothing
     * for upload.
     */
    public synchronized void setLocal(String key, String value) {
        String normalized = normalizedKey(key);
        if (normalized == null) return;

        try {
            upsertLocal(ensureDb(), normalized, value == null ? "" : value);
            localProps.put(normalized, value == null ? "" : value);
        } catch (Exception e) {
            MetricLogger.error("Failed to save local user property", e);
        }
    }

    /**
     * True only after a set_once for the key has been acknowledged by a successful upload, not
     * when it is merely queued. The key is not trimmed here.
     */
    public synchronized boolean isSetOnceDone(String key) {
        return setOnceDone.contains(key);
    }

    /**
     * Relies on the caller holding the monitor, as tick does. A failed count reads as nothing
     * pending.
     */
    private boolean hasPendingLocked() {
        return pendingCount() > 0;
    }

    /**
     * Starts the debounce clock only if it is not already running, so repeated enqueues do not
     * keep pushing the flush back.
     */
    private void markPendingIfNeeded() {
        if (firstPendingAtMs == 0L && pendingCount() > 0) {
            firstPendingAtMs = System.currentTimeMillis();
        }
    }

    /**
     * Runs inside the network callback while the worker's lock is held.
     */
    private void markSnapshotSuccess(List<PendingRow> snapshot, List<String> setOnceKeys) {
        SQLiteDatabase db = ensureDb();
        db.beginTransaction();
        try {
            for (PendingRow row : snapshot) {
                // Deletion matches key, op and JSON value, so a row overwritten with a new value
                // during the upload survives. Example: the snapshot holds level/set/{"v":3}. If
                // enqueueSet level=4 runs during the request, it replaces the row with {"v":4},
                // and that row stays queued for the next flush.
                deleteMatchingPending(db, row);
            }

            long now = System.currentTimeMillis();
            for (String key : setOnceKeys) {
                ContentValues values = new ContentValues();
                values.put(COL_KEY, key);
                values.put(COL_UPDATED_AT, now);
                // Recording the key makes enqueueSetOnce skip it from now on. If the key is
                // already there, REPLACE only refreshes its timestamp.
                db.insertWithOnConflict(TABLE_SET_ONCE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            MetricLogger.error("Failed to mark user properties as sent", e);
        } finally {
            db.endTransaction();
        }

        loadCaches();
        // If newer rows arrived during the upload, the clock restarts now, so those rows wait a
        // full DEBOUNCE_MS.
        firstPendingAtMs = pendingCount() == 0 ? 0L : System.currentTimeMillis();
    }

    private int pendingCount() {
        Cursor cursor = null;
        try {
            // Any error is logged and counted as 0, which callers treat as nothing pending.
            cursor = ensureDb().rawQuery("SELECT COUNT(*) FROM " + TABLE_PENDING, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            MetricLogger.error("Failed to count pending user props", e);
        } finally {
            closeQuietly(cursor);
        }
        return 0;
    }

    private void enforcePendingLimit(SQLiteDatabase db) {
        // The limit never drops below 100. Example: with a configured limit of 50 and 130 rows
        // pending, the limit is 100 and overflow is 30, so the 30 rows with the oldest updated_at
        // are deleted.
        int limit = Math.max(100, config.maxPendingUserProperties);
        int overflow = pendingCount() - limit;
        if (overflow <= 0) return;

        Cursor cursor = null;
        try {
            cursor = db.query(
                    TABLE_PENDING,
                    new String[]{COL_KEY, COL_OP_TYPE},
                    null,
                    null,
                    null,
                    null,
                    COL_UPDATED_AT + " ASC",
                    String.valueOf(overflow)
            );

            // Rows are deleted by key and op, the pending primary key. The caller's transaction is
            // still open, so the drop commits together with the new rows.
            while (cursor.moveToNext()) {
                db.delete(
                        TABLE_PENDING,
                        COL_KEY + "=? AND " + COL_OP_TYPE + "=?",
                        new String[]{cursor.getString(0), String.valueOf(cursor.getInt(1))}
                );
            }

            MetricLogger.warn("UserPropertyWorker: FIFO dropped oldest pending user properties=" + overflow);
        } catch (Exception e) {
            MetricLogger.error("Failed to enforce pending user property limit", e);
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Both caches are cleared, then refilled from their tables. Query errors are not caught here
     * and reach the caller.
     */
    private void loadCaches() {
        localProps.clear();
        setOnceDone.clear();

        Cursor cursor = null;
        try {
            cursor = ensureDb().query(TABLE_LOCAL, new String[]{COL_KEY, COL_VALUE}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                localProps.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            closeQuietly(cursor);
        }

        cursor = null;
        try {
            cursor = ensureDb().query(TABLE_SET_ONCE, new String[]{COL_KEY}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                setOnceDone.add(cursor.getString(0));
            }
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Rows come back oldest first by updated_at. On a query error the rows read so far are
     * returned.
     */
    private List<PendingRow> loadPendingRows() {
        List<PendingRow> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = ensureDb().query(
                    TABLE_PENDING,
                    new String[]{COL_KEY, COL_OP_TYPE, COL_VALUE_JSON},
                    null,
                    null,
                    null,
                    null,
                    COL_UPDATED_AT + " ASC"
            );

            // A row whose JSON cannot be parsed still loads, with a null value.
            while (cursor.moveToNext()) {
                rows.add(new PendingRow(
                        cursor.getString(0),
                        cursor.getInt(1),
                        cursor.getString(2)
                ));
            }
        } catch (Exception e) {
            MetricLogger.error("Failed to load pending user props", e);
        } finally {
            closeQuietly(cursor);
        }
        return rows;
    }

    /**
     * Opens the writable database lazily and reopens it if it has been closed. The first
     * getWritableDatabase call also runs onCreate.
     */
    private SQLiteDatabase ensureDb() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    private void upsertLocal(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        // The local value column is NOT NULL, so null becomes an empty string.
        values.put(COL_VALUE, value == null ? "" : value);
        db.insertWithOnConflict(TABLE_LOCAL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void upsertPending(SQLiteDatabase db, String key, int opType, String valueJson, long updatedAt) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        values.put(COL_OP_TYPE, opType);
        values.put(COL_VALUE_JSON, valueJson);
        values.put(COL_UPDATED_AT, updatedAt);
        // Together with REPLACE, the (key, op) primary key means each key holds at most one
        // pending set and one pending set_once, each with its latest value and timestamp.
        db.insertWithOnConflict(TABLE_PENDING, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void deleteMatchingPending(SQLiteDatabase db, PendingRow row) {
        db.delete(
                TABLE_PENDING,
                COL_KEY + "=? AND " + COL_OP_TYPE + "=? AND " + COL_VALUE_JSON + "=?",
                new String[]{row.key, String.valueOf(row.opType), row.valueJson}
        );
    }

    private static String normalizedKey(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String valueToString(Object value) {
        // Maps and lists are stored locally in their String.valueOf form.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Wrapping the value under "v" lets strings, numbers, booleans, maps and lists be stored in one
     * TEXT column and read back with their JSON type.
     */
    private static String valueToJson(Object value) throws Exception {
        JSONObject json = new JSONObject();
        json.put("v", value instanceof Map || value instanceof Collection ? JSONObject.wrap(value) : value);
        return json.toString();
    }

    /**
     * A null value goes out as JSON null, because JSONObject.put with null would drop the key.
     */
    private static JSONObject toJson(Map<String, Object> values) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
        }
        return json;
    }

    /**
     * Returns null both for a stored JSON null and for text that is not valid JSON, so the two
     * cases cannot be told apart afterwards.
     */
    private static Object jsonToValue(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            Object value = json.opt("v");
            return value == JSONObject.NULL ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Errors from close are ignored, so cleanup in finally blocks cannot replace the original
     * outcome.
     */
    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so onCreate can run again, and onUpgrade relies on that:
     * an upgrade adds any missing tables and keeps existing ones with their rows.
     */
    private static class UserPropertyDbHelper extends SQLiteOpenHelper {
        UserPropertyDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOCAL + " (" +
                    COL_KEY + " TEXT PRIMARY KEY," +
                    COL_VALUE + " TEXT NOT NULL)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PENDING + " (" +
                    COL_KEY + " TEXT NOT NULL," +
                    COL_OP_TYPE + " INTEGER NOT NULL," +
                    COL_VALUE_JSON + " TEXT NOT NULL," +
                    COL_UPDATED_AT + " INTEGER NOT NULL," +
                    "PRIMARY KEY (" + COL_KEY + "," + COL_OP_TYPE + "))");

            // This index on updated_at serves the oldest-first queries in loadPendingRows and
            // enforcePendingLimit.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_metric_user_props_pending_updated " +
                    "ON " + TABLE_PENDING + "(" + COL_UPDATED_AT + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SET_ONCE + " (" +
                    COL_KEY + " TEXT PRIMARY KEY," +
                    COL_UPDATED_AT + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }

    /**
     * Holds one pending row. value is decoded once from valueJson for the payload, and valueJson
     * is kept for the exact-match delete after a successful upload.
     */
    private static class PendingRow {
        final String key;
        final int opType;
        final String valueJson;
        final Object value;

        PendingRow(String key, int opType, String valueJson) {
            this.key = key;
            this.opType = opType;
            this.valueJson = valueJson;
            this.value = jsonToValue(valueJson);
        }
    }
}
