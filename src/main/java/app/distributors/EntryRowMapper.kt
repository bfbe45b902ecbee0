package app.distributors

import android.database.Cursor
import app.model.EntryRow

class EntryRowMapper(
    private val idColumn: Int,
    columns: ColumnDefaults,
    private val optionalColumn1: Int,
    private val optionalColumn2: Int
) : Function1<Cursor, Any?> {

    /**
     * SQL NULL in the optional columns maps to null explicitly, while the id column gets no such
     * check.
     */
    override fun invoke(cursor: Cursor): Any =
        EntryRow(
            cursor.getString(idColumn),
            if (cursor.isNull(optionalColumn1)) null else cursor.getString(optionalColumn1),
            if (cursor.isNull(optionalColumn2)) null else cursor.getString(optionalColumn2)
        )
}
