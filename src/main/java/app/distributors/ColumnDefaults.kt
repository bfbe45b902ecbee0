package app.distributors

/** The registrations table's columns that an EntryRow is read from, in EntryRowMapper's order. */
object ColumnDefaults {
    val entryColumns = arrayOf("instance", "message", "vapid")
}
