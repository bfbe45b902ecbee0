/*
 * Wraps one of four deferred actions as a zero-argument function chosen by kind, storing three
 * untyped arguments that invoke casts back by position. Kind 0 edits the distributors table. Kinds
 * 1 and 2, and any other value, forward the arguments to RecorderWrapper.n, .c and .h. invoke
 * returns whatever the chosen branch yields.
 */
package app.distributors

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.model.DistributorRow
import com.llfbandit.record.RecorderWrapper
import com.llfbandit.record.record.model.RecordConfig
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class ActionTask(
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val thirdArg: Any?,
    private val kind: Int
) : Function0<Any?> {

    /**
     * Builds the kind 0 task, so the arguments must come in distributor, database, result-holder
     * order to match the casts in that branch.
     */
    constructor(
        firstArg: String,
        secondArg: SQLiteDatabase,
        thirdArg: Ref.ObjectRef<Set<DistributorRow>>,
        database: DistributorDatabase
    ) : this(firstArg, secondArg, thirdArg, 0)

    override fun invoke(): Any? {
        return when (kind) {
            // Marks the distributor's row acknowledged, puts the rows that name it in
            // fallback_from into the holder, then deletes them and returns the deleted count. The
            // query must run before the delete or the holder would come back empty.
            0 -> {
                val distributor = firstArg as String
                val database = secondArg as SQLiteDatabase
                val removedDistributors = thirdArg as Ref.ObjectRef<Set<DistributorRow>>
                val args = arrayOf(distributor)
                val updateValues = ContentValues()
                updateValues.put("ack", 1)
                database.update("distributors", updateValues, "distributor = ?", args)
                removedDistributors.element = DistributorDatabase.queryDistributors("fallback_from = ?", args, database)
                database.delete("distributors", "fallback_from = ?", args)
            }

            1 -> {
                RecorderWrapper.n(
                    firstArg as (RecorderWrapper) -> Unit,
                    secondArg as MethodChannel.Result,
                    thirdArg as RecorderWrapper
                )
            }

            2 -> {
                RecorderWrapper.c(
                    firstArg as RecorderWrapper,
                    secondArg as RecordConfig,
                    thirdArg as MethodChannel.Result
                )
            }

            else -> {
                RecorderWrapper.h(
                    firstArg as () -> Unit,
                    secondArg as MethodChannel.Result,
                    thirdArg as RecorderWrapper
                )
            }
        }
    }
}
