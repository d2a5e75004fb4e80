/*
 * Keeps analytics events in an on-device SQLite table so they survive restarts, and moves each row
 * through pending and sending states as it is uploaded. save() stores each event as a JSON payload
 * with its byte size and a route flag, then occasionally prunes old or excess rows.
 * takeBatchForSending() claims the oldest pending rows of one route inside a transaction. The
 * caller then settles that batch with markBatchSuccess() to delete it, or with markBatchFailure()
 * to requeue it. All public methods synchronize on the instance and share one lazily opened
 * connection, and at startup any rows left in the sending state go back to pending.
 */
package com.elronix.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elronix.sdk.models.GameEvent;
import com.elronix.sdk.utils.MetricLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocalStorage {

    /**
     * Parallel lists filled in the same order, so ids.get(i) is the table row id for
     * events.get(i); the batch methods act on the ids only.
     */
    public static class Batch {
        public final List<Long> ids = new ArrayList<>();
        public final List<GameEvent> events = new ArrayList<>();
    }

    /**
     * Values stored in the status column; a row is claimed by flipping it from pending to sending,
     * and sending rows are skipped by pruning.
     */
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_SENDING = 1;

    /**
     * Values stored in the route_type column, chosen from GameEvent.critical when the event is
     * saved.
     */
    private static final int ROUTE_TYPE_NORMAL = 0;
    private static final int ROUTE_TYPE_REALTIME = 1;

    private static final String DB_NAME = "elronix_events.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases.
     */
    private static final int DB_VERSION = 2;

    private static final String TABLE_EVENTS = "events";
    private static final String COL_ID = "_id";
    private static final String COL_EVENT_ID = "event_id";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_STATUS = "status";
    private static final String COL_ROUTE_TYPE = "route_type";
    private static final String COL_PAYLOAD = "payload";
    private static final String COL_PAYLOAD_BYTES = "payload_bytes";

    /**
     * Pruning in maybeEnforceLimits runs once this many milliseconds have passed since the last
     * check, or sooner if the save threshold below is reached.
     */
    private static final long LIMIT_CHECK_INTERVAL_MS = 10_000L;
    private static final int LIMIT_CHECK_EVENT_THRESHOLD = 20;

    /**
     * These three limits are floored in the constructor, so they are never below 100 events, 64
     * KiB and one day.
     */
    private final int maxEvents;
    private final long maxBytes;
    private final int retentionDays;

    private final EventDbHelper dbHelper;
    /**
     * Opened lazily by ensureDb and set back to null by close, so the next call reopens it.
     */
    private SQLiteDatabase database;
    /**
     * Throttle state for maybeEnforceLimits; enforceLimits resets both each time it runs.
     */
    private int savesSinceLimitCheck;
    private long lastLimitCheckAtMs;

    /**
     * Uses a 4 MiB byte cap. The three trailing arguments are passed on to the full constructor.
     */
    public LocalStorage(Context context, int maxEvents, int maxDays) {
        this(context, maxEvents, 4 * 1024 * 1024L, maxDays, 100, 64 * 1024L, 30);
    }

    public LocalStorage(
            Context context,
            int maxEvents,
            long maxBytes,
            int maxDays,
            int activeMaxEvents,
            long activeMaxBytes,
            int rotateMinuteThreshold
    ) {
        // The application context is held instead of the given one, so the helper does not keep an
        // Activity alive.
        Context applicationContext = context.getApplicationContext();
        this.dbHelper = new EventDbHelper(applicationContext);
        // Out-of-range values are raised, not rejected: for example maxEvents 50 becomes 100 and
        // maxBytes 10,000 becomes 65,536.
        this.maxEvents = Math.max(100, maxEvents);
        this.maxBytes = Math.max(64 * 1024L, maxBytes);
        this.retentionDays = Math.max(1, maxDays);
        // Opens the database, requeues rows stuck in sending, and prunes immediately, before any
        // other method can run.
        bootstrap();
    }

    public synchronized boolean save(GameEvent event) {
        if (event == null) {
            return false;
        }

        try {
            String json = event.toJson().toString();
            // The UTF-8 length is stored per row so the byte total can be summed in SQL without
            // reading payloads.
            int payloadBytes = json.getBytes(StandardCharsets.UTF_8).length;

            ContentValues values = new ContentValues();
            String eventId = event.event_id;
            // The column is NOT NULL, so a missing id is stored as an empty string.
            values.put(COL_EVENT_ID, eventId == null ? "" : eventId);
            values.put(COL_CREATED_AT, System.currentTimeMillis());
            values.put(COL_STATUS, STATUS_PENDING);
            values.put(COL_ROUTE_TYPE, event.critical ? ROUTE_TYPE_REALTIME : ROUTE_TYPE_NORMAL);
            values.put(COL_PAYLOAD, json);
            values.put(COL_PAYLOAD_BYTES, payloadBytes);

            // Because event_id has a unique index, CONFLICT_IGNORE makes a repeated id skip the
            // insert and return -1 instead of throwing.
            long insertedId = ensureDb().insertWithOnConflict(
                    TABLE_EVENTS,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
            );
            // A negative id means the row was not written, for example a duplicate event_id, and
            // the caller gets false.
            if (insertedId < 0L) {
                MetricLogger.warn("LocalStorage: event was not inserted, event_id=" + event.event_id);
                return false;
            }
            // Pruning runs only after a successful insert, so ignored duplicates do not count
            // toward the save threshold.
            maybeEnforceLimits();
            return true;
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to save event", exception);
            return false;
        }
    }

    /**
     * Returns only pending rows, oldest first, and leaves their status unchanged. Unparseable rows
     * are skipped but remain in the table; on a query failure the events read so far are returned.
     */
    public synchronized List<GameEvent> loadAll() {
        List<GameEvent> events = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = ensureDb().query(
                    TABLE_EVENTS,
                    new String[]{COL_PAYLOAD},
                    COL_STATUS + "=?",
                    new String[]{String.valueOf(STATUS_PENDING)},
                    null,
                    null,
                    COL_ID + " ASC"
            );
            while (cursor.moveToNext()) {
                GameEvent event = parseEvent(cursor.getString(0));
                if (event != null) {
                    events.add(event);
                }
            }
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to load events", exception);
        } finally {
            closeQuietly(cursor);
        }
        return events;
    }

    public synchronized int pendingCount() {
        try {
            long count = queryLong(
                    "SELECT COUNT(*) FROM " + TABLE_EVENTS + " WHERE " + COL_STATUS + "=?",
                    new String[]{String.valueOf(STATUS_PENDING)}
            );
            // Clamps to int so a very large table cannot overflow the cast; on error the method
            // reports 0.
            return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to count pending events", exception);
            return 0;
        }
    }

    /**
     * Both status methods match rows by event_id rather than row id, so events with a null or
     * empty id are ignored.
     */
    public synchronized void markAsPending(List<GameEvent> events) {
        updateStatusByEventId(events, STATUS_PENDING);
    }

    public synchronized void markAsSending(List<GameEvent> events) {
        updateStatusByEventId(events, STATUS_SENDING);
    }

    public synchronized void sealActive() {
        // Batch ownership is tracked by markAsSending/markBatchSuccess/markBatchFailure.
    }

    /**
     * Atomically fetches pending events and marks them as sending in a single transaction.
     *
     * @param limit          maximum number of events to fetch
     * @param realtimeRoute  if true, fetch events with route_type=ROUTE_TYPE_REALTIME, otherwise ROUTE_TYPE_NORMAL
     * @return Batch of events ready to send, or null if no pending events
     */
    public synchronized Batch takeBatchForSending(int limit, boolean realtimeRoute) {
        // A limit of zero or below still fetches one row.
        int max = Math.max(1, limit);
        Batch batch = new Batch();
        List<Long> rowsToDelete = new ArrayList<>();
        SQLiteDatabase db = ensureDb();
        // Reading, deleting bad rows and marking sending share one transaction, so a row cannot be
        // claimed twice or lost between steps.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    TABLE_EVENTS,
                    new String[]{COL_ID, COL_PAYLOAD, COL_ROUTE_TYPE},
                    COL_STATUS + "=? AND " + COL_ROUTE_TYPE + "=?",
                    new String[]{
                            String.valueOf(STATUS_PENDING),
                            String.valueOf(realtimeRoute ? ROUTE_TYPE_REALTIME : ROUTE_TYPE_NORMAL)
                    },
                    null,
                    null,
                    COL_ID + " ASC",
                    String.valueOf(max)
            );
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String payload = cursor.getString(1);
                GameEvent event = parseEvent(payload);
                // A payload that cannot be parsed is deleted here instead of being returned to the
                // caller.
                if (event == null) {
                    rowsToDelete.add(id);
                    continue;
                }
                // critical is restored from the stored route, not from the payload, so it matches
                // the route the row was queued under.
                event.critical = cursor.getInt(2) == ROUTE_TYPE_REALTIME;
                batch.ids.add(id);
                batch.events.add(event);
            }

            if (!rowsToDelete.isEmpty()) {
                deleteRowsById(db, rowsToDelete);
            }

            // Skipped when nothing was claimed, because an empty IN list would be invalid SQL.
            if (!batch.ids.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put(COL_STATUS, STATUS_SENDING);
                db.update(TABLE_EVENTS, values, idWhereClause(batch.ids), idWhereArgs(batch.ids));
            }
            // Reached only without an exception; otherwise endTransaction rolls back, and the rows
            // stay pending and any bad rows stay stored.
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to take sending batch", exception);
            // After a failure the returned batch is empty, which matches the rolled-back table.
            batch.ids.clear();
            batch.events.clear();
        } finally {
            closeQuietly(cursor);
            db.endTransaction();
        }
        // Returns null for an empty result, so callers test for null rather than an empty Batch.
        return batch.events.isEmpty() ? null : batch;
    }

    /**
     * Deletes by row id, which removes exactly the rows claimed by takeBatchForSending even if
     * event ids repeat elsewhere.
     */
    public synchronized void markBatchSuccess(Batch batch) {
        if (batch == null || batch.ids.isEmpty()) {
            return;
        }
        try {
            deleteRowsById(ensureDb(), batch.ids);
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to remove sent batch", exception);
        }
    }

    /**
     * Sets the claimed rows back to pending so a later takeBatchForSending can pick them up again
     * in id order.
     */
    public synchronized void markBatchFailure(Batch batch) {
        if (batch == null || batch.ids.isEmpty()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COL_STATUS, STATUS_PENDING);
            ensureDb().update(TABLE_EVENTS, values, idWhereClause(batch.ids), idWhereArgs(batch.ids));
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to requeue batch", exception);
        }
    }

    /**
     * Deletes by event_id whatever the row status, and only for events with a non-empty id; errors
     * are logged and swallowed.
     */
    public synchronized void remove(List<GameEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        List<String> eventIds = new ArrayList<>();
        for (GameEvent event : events) {
            if (event != null && event.event_id != null && !event.event_id.isEmpty()) {
                eventIds.add(event.event_id);
            }
        }
        if (eventIds.isEmpty()) {
            return;
        }
        try {
            ensureDb().delete(TABLE_EVENTS, eventIdWhereClause(eventIds), eventIds.toArray(new String[0]));
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to remove events", exception);
        }
    }

    /**
     * Removes every row, including rows currently claimed as sending.
     */
    public synchronized void clear() {
        try {
            ensureDb().delete(TABLE_EVENTS, null, null);
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to clear events", exception);
        }
    }

    /**
     * Errors are ignored so close always reaches dbHelper.close(). The instance stays usable,
     * because ensureDb reopens on the next call.
     */
    public synchronized void close() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
        } catch (Exception ignored) {
        } finally {
            database = null;
        }
        try {
            dbHelper.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only from the constructor; a failure is logged, and later calls still try to open the
     * database through ensureDb.
     */
    private synchronized void bootstrap() {
        try {
            ensureDb();
            recoverSending();
            enforceLimits();
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to bootstrap database", exception);
        }
    }

    /**
     * Reopens when the connection was closed, so every caller gets a usable writable handle.
     */
    private SQLiteDatabase ensureDb() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Rows still marked sending when the object is built were not confirmed, so they are requeued
     * rather than left unreachable.
     */
    private void recoverSending() {
        ContentValues values = new ContentValues();
        values.put(COL_STATUS, STATUS_PENDING);
        ensureDb().update(TABLE_EVENTS, values, COL_STATUS + "=?", new String[]{String.valueOf(STATUS_SENDING)});
    }

    /**
     * Collects only non-empty ids, so the IN list always has at least one placeholder when the
     * update runs.
     */
    private void updateStatusByEventId(List<GameEvent> events, int status) {
        if (events == null || events.isEmpty()) {
            return;
        }
        List<String> eventIds = new ArrayList<>();
        for (GameEvent event : events) {
            if (event != null && event.event_id != null && !event.event_id.isEmpty()) {
                eventIds.add(event.event_id);
            }
        }
        if (eventIds.isEmpty()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COL_STATUS, status);
            ensureDb().update(TABLE_EVENTS, values, eventIdWhereClause(eventIds), eventIds.toArray(new String[0]));
        } catch (Exception exception) {
            MetricLogger.error("LocalStorage: failed to update event status", exception);
        }
    }

    /**
     * Example: five saves within two seconds of the last check return early; the twentieth save,
     * or any save ten seconds later, runs enforceLimits.
     */
    private void maybeEnforceLimits() {
        savesSinceLimitCheck++;
        long now = System.currentTimeMillis();
        if (savesSinceLimitCheck < LIMIT_CHECK_EVENT_THRESHOLD
                && now - lastLimitCheckAtMs < LIMIT_CHECK_INTERVAL_MS) {
            return;
        }
        enforceLimits();
    }

    /**
     * Resets the throttle before deleting, so a failing delete still waits for the next threshold.
     */
    private void enforceLimits() {
        SQLiteDatabase db = ensureDb();
        long now = System.currentTimeMillis();
        savesSinceLimitCheck = 0;
        lastLimitCheckAtMs = now;

        // Age rule first, for any status: with retentionDays 7 the cutoff is now minus 604,800,000
        // ms.
        db.delete(
                TABLE_EVENTS,
                COL_CREATED_AT + "<?",
                new String[]{String.valueOf(now - TimeUnit.DAYS.toMillis(retentionDays))}
        );

        long count = queryLong("SELECT COUNT(*) FROM " + TABLE_EVENTS, null);
        long bytes = queryLong("SELECT COALESCE(SUM(" + COL_PAYLOAD_BYTES + "),0) FROM " + TABLE_EVENTS, null);
        // Removes pending rows oldest first, 100 at a time, until both caps hold. Sending rows are
        // never removed here, so the loop stops when no pending rows remain even if the caps are
        // still exceeded.
        while (count > maxEvents || bytes > maxBytes) {
            List<Long> ids = selectOldestPendingIds(100);
            if (ids.isEmpty()) {
                break;
            }
            // Bytes are summed before the delete because afterwards the rows are gone; the running
            // totals avoid recounting the table on each pass.
            long removedBytes = sumBytesForIds(ids);
            int removed = deleteRowsById(db, ids);
            // Stops if nothing was deleted, so the loop cannot spin on rows it cannot remove.
            if (removed <= 0) {
                break;
            }
            count -= removed;
            bytes -= removedBytes;
            MetricLogger.warn("LocalStorage: FIFO dropped oldest pending rows events=" + removed);
        }
    }

    /**
     * Selects the lowest row ids, which are the oldest inserts because ids come from
     * AUTOINCREMENT.
     */
    private List<Long> selectOldestPendingIds(int limit) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = ensureDb().query(
                    TABLE_EVENTS,
                    new String[]{COL_ID},
                    COL_STATUS + "=?",
                    new String[]{String.valueOf(STATUS_PENDING)},
                    null,
                    null,
                    COL_ID + " ASC",
                    String.valueOf(Math.max(1, limit))
            );
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            closeQuietly(cursor);
        }
        return ids;
    }

    /**
     * Returns the number of rows deleted, which enforceLimits subtracts from its running count.
     */
    private int deleteRowsById(SQLiteDatabase db, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        return db.delete(TABLE_EVENTS, idWhereClause(ids), idWhereArgs(ids));
    }

    /**
     * Sums only the listed rows; COALESCE makes the sum 0 when none of them exist.
     */
    private long sumBytesForIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0L;
        }
        Cursor cursor = null;
        try {
            cursor = ensureDb().rawQuery(
                    "SELECT COALESCE(SUM(" + COL_PAYLOAD_BYTES + "),0) FROM " + TABLE_EVENTS
                            + " WHERE " + idWhereClause(ids),
                    idWhereArgs(ids)
            );
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Reads the first column of the first row, returning 0 when the query yields no rows.
     */
    private long queryLong(String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = ensureDb().rawQuery(sql, args);
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * The ids are bound as arguments rather than joined into the SQL, and the list must not be
     * empty.
     */
    private String idWhereClause(List<Long> ids) {
        return COL_ID + " IN (" + placeholders(ids.size()) + ")";
    }

    private String eventIdWhereClause(List<String> eventIds) {
        return COL_EVENT_ID + " IN (" + placeholders(eventIds.size()) + ")";
    }

    /**
     * Example: a count of 3 gives "?,?,?".
     */
    private String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Turns row ids into strings in list order, matching the placeholders from idWhereClause.
     */
    private String[] idWhereArgs(List<Long> ids) {
        String[] args = new String[ids.size()];
        for (int index = 0; index < ids.size(); index++) {
            args[index] = String.valueOf(ids.get(index));
        }
        return args;
    }

    /**
     * Blank or invalid JSON yields null with a warning; callers either skip or delete such rows.
     */
    private GameEvent parseEvent(String payload) {
        try {
            if (payload == null || payload.trim().isEmpty()) {
                return null;
            }
            return GameEvent.fromJson(new JSONObject(payload));
        } catch (Exception exception) {
            MetricLogger.warn("LocalStorage: dropping malformed event row");
            return null;
        }
    }

    private void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates the schema on first open and migrates older databases through onUpgrade.
     */
    private static class EventDbHelper extends SQLiteOpenHelper {
        EventDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS + " ("
                            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + COL_EVENT_ID + " TEXT NOT NULL,"
                            + COL_CREATED_AT + " INTEGER NOT NULL,"
                            + COL_STATUS + " INTEGER NOT NULL,"
                            + COL_ROUTE_TYPE + " INTEGER NOT NULL DEFAULT 0,"
                            + COL_PAYLOAD + " TEXT NOT NULL,"
                            + COL_PAYLOAD_BYTES + " INTEGER NOT NULL"
                            + ")"
            );
            // The composite indexes match the status and route filters ordered by _id used by the
            // pending queries.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_metric_events_status_id ON " + TABLE_EVENTS
                    + "(" + COL_STATUS + "," + COL_ID + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_metric_events_status_route_id ON " + TABLE_EVENTS
                    + "(" + COL_STATUS + "," + COL_ROUTE_TYPE + "," + COL_ID + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_metric_events_created_at ON " + TABLE_EVENTS + "(" + COL_CREATED_AT + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_metric_events_event_id ON " + TABLE_EVENTS + "(" + COL_EVENT_ID + ")");
            // Makes event_id unique, which save relies on to ignore repeated events.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_metric_events_event_id_unique ON " + TABLE_EVENTS + "(" + COL_EVENT_ID + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases from version 1 lack route_type; existing rows get the default 0, the
            // normal route.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + TABLE_EVENTS + " ADD COLUMN " + COL_ROUTE_TYPE + " INTEGER NOT NULL DEFAULT 0");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_metric_events_status_route_id ON " + TABLE_EVENTS
                        + "(" + COL_STATUS + "," + COL_ROUTE_TYPE + "," + COL_ID + ")");
            }
            // Repeats creation so any missing indexes are added, and IF NOT EXISTS keeps this
            // harmless on existing objects.
            onCreate(db);
        }
    }
}
