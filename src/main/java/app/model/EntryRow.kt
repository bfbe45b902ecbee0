package app.model

/** A registered instance with its message and VAPID key, either of which may be missing. */
data class EntryRow(val id: String, val message: String?, val vapid: String?)
