/*
 * Makes one distributor the only row in the distributors table with a null fallback_from, either
 * clearing its existing row or inserting a new one. It then reports and deletes every other such
 * row. Results go into the shared Ref holders for the caller to read after invoke.
 */
package app.distributors

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.model.DistributorRow
import kotlin.jvm.internal.Ref

class DistributorFallbackTask(
    private val distributor: String,
    private val hasFallback: Ref.BooleanRef,
    private val database: SQLiteDatabase,
    private val removedDistributors: Ref.ObjectRef<Set<DistributorRow>>,
    private val helper: DistributorDatabase
) : Function0<Any?> {

    override fun invoke(): Any? {
        val columns = arrayOf("fallback_from")
        val whereArgs = arrayOf(distributor)
        database.query("distributors", columns, "distributor = ?", whereArgs, null, null, null).use { cursor ->
            hasFallback.element = cursor.moveToFirst()
        }
        // An existing row only has fallback_from cleared, so its ack and date_insertion stay as
        // they were.
        if (hasFallback.element) {
            val updateValues = ContentValues()
            updateValues.putNull("fallback_from")
            database.update("distributors", updateValues, "distributor = ?", arrayOf(distributor))
        } else {
            val insertValues = ContentValues()
            insertValues.put("distributor", distributor)
            insertValues.put("ack", 0)
            insertValues.put("date_insertion", System.currentTimeMillis())
            insertValues.putNull("fallback_from")
            database.insertWithOnConflict("distributors", null, insertValues, SQLiteDatabase.CONFLICT_REPLACE)
        }
        val removalArgs = arrayOf(distributor)
        // With rows A(null), B(null) and C(fallback_from A), running for B captures A here and
        // deletes it below while C stays, returning 1.
        removedDistributors.element = DistributorDatabase.queryDistributors(
            "distributor != ? AND fallback_from is NULL",
            removalArgs,
            helper.openHelper.writableDatabase
        )
        return database.delete("distributors", "distributor != ? AND fallback_from is NULL", removalArgs)
    }
}
