/*
 * Builds a DistributorRow from the current cursor row using two column indexes fixed at
 * construction; both kind branches produce the same result.
 */
package app.distributors

import android.database.Cursor
import app.model.DistributorRow

class DistributorRowMapper(
    private val idColumn: Int,
    private val fallbackFromColumn: Int,
    private val kind: Int
) : Function1<Cursor, Any?> {

    override fun invoke(cursor: Cursor): Any? = when (kind) {
        0 -> DistributorRow(
            cursor.getString(idColumn),
            cursor.getString(fallbackFromColumn)
        )

        else -> DistributorRow(
            cursor.getString(idColumn),
            cursor.getString(fallbackFromColumn)
        )
    }
}
