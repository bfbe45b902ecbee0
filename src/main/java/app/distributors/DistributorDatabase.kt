/*
 * Stores push distributors and the instances registered with them in a SQLite database with two
 * tables. The three distributor changes all go through removedBy. It opens one transaction, runs
 * the task that the caller builds from the database and a shared holder, and returns what that
 * task left in the holder. Registrations are written with replace-on-conflict keyed by instance,
 * so saving an instance again overwrites its row. queryDistributors is static and takes the
 * database as an argument, so it can run against a handle that already has a transaction open.
 */
package app.distributors

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.model.DistributorRow
import app.model.EntryRow
import pushdata.Registration
import kotlin.jvm.internal.Ref

/**
 * The push distributors and the instances registered with them. Each change runs its task in one
 * transaction and answers the distributor rows that it removed.
 */
class DistributorDatabase(context: Context) {

    /**
     * The schema is version 1 and onUpgrade is empty, so raising the version would leave the
     * existing tables unchanged.
     */
    val openHelper: SQLiteOpenHelper = object : SQLiteOpenHelper(context, "distributors.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE distributors (distributor TEXT PRIMARY KEY, ack INTEGER NOT NULL DEFAULT 0, " +
                    "date_insertion INTEGER, fallback_from TEXT)"
            )
            db.execSQL(
                "CREATE TABLE registrations (instance TEXT PRIMARY KEY, distributor TEXT NOT NULL, " +
                    "connector TEXT NOT NULL, message TEXT, vapid TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun saveDistributor(distributor: String): Set<DistributorRow> = removedBy { db, removed ->
        DistributorFallbackTask(distributor, Ref.BooleanRef(), db, removed, this)
    }

    fun acknowledgeDistributor(distributor: String): Set<DistributorRow> = removedBy { db, removed ->
        ActionTask(distributor, db, removed, this)
    }

    /** Makes distributor the one that falls back from fallbackDistributor. */
    fun moveToFallback(distributor: String, fallbackDistributor: String): Set<DistributorRow> = removedBy { db, removed ->
        FallbackMoveTask(distributor, this, db, fallbackDistributor, Ref.BooleanRef(), removed)
    }

    /**
     * The current distributor is a row that falls back from nothing. If several rows have a null
     * fallback_from, the first one the query returns is used; with none, the result is null.
     */
    fun currentDistributor(): DistributorRow? =
        queryDistributors("fallback_from is NULL", null, openHelper.readableDatabase).firstOrNull()

    fun saveRegistration(registration: Registration) {
        val values = ContentValues()
        values.put("instance", registration.row.id)
        values.put("distributor", registration.distributor)
        values.put("connector", registration.connector)
        values.put("message", registration.row.message)
        values.put("vapid", registration.row.vapid)
        openHelper.writableDatabase.insertWithOnConflict("registrations", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun registrations(distributor: String): Set<EntryRow> {
        val rows = LinkedHashSet<EntryRow>()
        // Indices 0, 1 and 2 match the positions of instance, message and vapid in
        // ColumnDefaults.entryColumns.
        val mapper = EntryRowMapper(0, ColumnDefaults, 1, 2)
        openHelper.readableDatabase.query(
            "registrations", ColumnDefaults.entryColumns, "distributor = ?", arrayOf(distributor), null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(mapper.invoke(cursor) as EntryRow)
            }
        }
        return rows
    }

    /**
     * The factory gets the writable database and the holder, and the function it returns runs
     * inside the transaction. If that function throws, setTransactionSuccessful is skipped,
     * endTransaction rolls back, and the exception reaches the caller.
     */
    private fun removedBy(task: (SQLiteDatabase, Ref.ObjectRef<Set<DistributorRow>>) -> Function0<Any?>): Set<DistributorRow> {
        val db = openHelper.writableDatabase
        val removed = Ref.ObjectRef<Set<DistributorRow>>()
        // The holder starts empty, so a task that removes nothing yields an empty set rather than
        // null.
        removed.element = emptySet()
        db.beginTransaction()
        try {
            task(db, removed).invoke()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return removed.element
    }

    companion object {
        @JvmStatic
        fun queryDistributors(selection: String, args: Array<String>?, db: SQLiteDatabase): Set<DistributorRow> {
            val rows = LinkedHashSet<DistributorRow>()
            // The query selects distributor and then fallback_from, so they are read at indices 0
            // and 1.
            val mapper = DistributorRowMapper(0, 1, 0)
            db.query("distributors", arrayOf("distributor", "fallback_from"), selection, args, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    rows.add(mapper.invoke(cursor) as DistributorRow)
                }
            }
            return rows
        }
    }
}
