/*
 * Points one distributor at a fallback distributor and removes the other rows that fell back to
 * the same target. invoke first rejects a self-fallback, then stops if the fallback has no row.
 * Otherwise it upserts the distributor's fallback_from, then stores in the shared holder, and
 * deletes, the other rows with that fallback_from.
 */
package app.distributors

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.model.DistributorRow
import kotlin.jvm.internal.Ref

class FallbackMoveTask(
    private val distributor: String,
    private val helper: DistributorDatabase,
    private val database: SQLiteDatabase,
    private val fallbackDistributor: String,
    private val hasDistributor: Ref.BooleanRef,
    private val remainingDistributors: Ref.ObjectRef<Set<DistributorRow>>
) : Function0<Any?> {

    override fun invoke(): Any? {
        val whereArgs = arrayOf(distributor)
        val distributorRows = DistributorDatabase.queryDistributors("distributor = ?", whereArgs, database)
        // Throws SelfFallbackException when any row found for the distributor has an id equal to
        // the fallback distributor.
        if (!distributorRows.isEmpty()) {
            val distributorIds = distributorRows.iterator()
            while (distributorIds.hasNext()) {
                if (distributorIds.next().id == fallbackDistributor) {
                    throw SelfFallbackException()
                }
            }
        }
        val columns = arrayOf("fallback_from")
        database.query("distributors", columns, "distributor = ?", arrayOf(fallbackDistributor), null, null, null).use { cursor ->
            if (!cursor.moveToFirst()) {
                // Returns from invoke through the inline use, which still closes the cursor;
                // nothing is written when the fallback distributor has no row.
                return Unit
            }
        }
        database.query("distributors", columns, "distributor = ?", arrayOf(distributor), null, null, null).use { cursor ->
            hasDistributor.element = cursor.moveToFirst()
        }
        // An existing row keeps its ack and date_insertion and only gets the new fallback_from; a
        // missing one is inserted with ack 0.
        if (hasDistributor.element) {
            val updateArgs = arrayOf(distributor)
            val updateValues = ContentValues()
            updateValues.put("fallback_from", fallbackDistributor)
            database.update("distributors", updateValues, "distributor = ?", updateArgs)
        } else {
            val insertValues = ContentValues()
            insertValues.put("distributor", distributor)
            insertValues.put("ack", 0)
            insertValues.put("date_insertion", System.currentTimeMillis())
            insertValues.put("fallback_from", fallbackDistributor)
            database.insertWithOnConflict("distributors", null, insertValues, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // With rows A(fallback X) and B(fallback X), moving A onto X puts B in the holder and then
        // deletes it, while A is kept.
        val removalArgs = arrayOf(distributor, fallbackDistributor)
        remainingDistributors.element = DistributorDatabase.queryDistributors(
            "distributor != ? AND fallback_from = ?",
            removalArgs,
            helper.openHelper.writableDatabase
        )
        database.delete("distributors", "distributor != ? AND fallback_from = ?", removalArgs)
        return Unit
    }
}
