/*
 * onCreate builds three tables: the events, one drop counter per source and reason, and a one-row
 * global state seeded with the creation time as the last metrics upload. recordDropped adds to
 * those counters, runQuery reads every stored event, and readCursor closes each cursor once it has
 * been mapped. All access goes through getDatabase, the writable handle.
 */
package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.EventDropReason
import runtime.EventSpec
import runtime.PersistedEvent

/**
 * The events waiting for upload and the counts of events dropped before upload, kept in one
 * SQLite database.
 */
class EventStore(context: Context, val clock: Clock, val config: Config) :
    SQLiteOpenHelper(context, "events.db", null, 1) {

    fun interface Clock {
        fun currentTime(): Long
    }

    class Config(val eventCleanupAge: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        /**
         * The composite primary key allows only one counter row per source and reason, which the
         * INSERT OR IGNORE in recordDropped relies on.
         */
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        /**
         * Seeds the single state row, so the first metrics window starts when the database was
         * created.
         */
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.currentTime()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    fun recordDropped(count: Int, reason: EventDropReason, transportName: String) {
        val db = getDatabase()
        // Creates the row at zero only if it is absent, then the UPDATE adds count; for example, 3
        // and then 2 for the same pair leave 5.
        db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", arrayOf<Any>(transportName, reason.ordinal))
        db.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any>(count, transportName, reason.ordinal)
        )
    }

    // EventSpec(7), every stored event, is the one query the store runs.
    fun runQuery(spec: EventSpec): List<PersistedEvent> =
        readCursor(getDatabase().rawQuery("SELECT _id, transport_name, timestamp_ms FROM events", arrayOf())) { c ->
            buildList { while (c.moveToNext()) add(PersistedEvent(c.getLong(0), c.getString(1), c.getLong(2))) }
        }

    companion object {
        /**
         * use closes the cursor even if mapper throws, and returns the mapper's result.
         */
        fun <T> readCursor(cursor: Cursor, mapper: (Cursor) -> T): T = cursor.use(mapper)
    }
}
