/*
 * Builds an EntryRow from the current cursor row, passing null for the message or vapid value when
 * that column holds SQL NULL.
 */
package app.distributors

import android.database.Cursor
import app.model.EntryRow

class EntryRowMapper(
    private val idColumn: Int,
    columns: ColumnDefaults,
    private val messageColumn: Int,
    private val vapidColumn: Int
) : Function1<Cursor, Any?> {

    override fun invoke(cursor: Cursor): Any =
        EntryRow(
            cursor.getString(idColumn),
            if (cursor.isNull(messageColumn)) null else cursor.getString(messageColumn),
            if (cursor.isNull(vapidColumn)) null else cursor.getString(vapidColumn)
        )
}
