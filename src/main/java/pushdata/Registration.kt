package pushdata

import app.model.EntryRow

/** An instance registered with a distributor through a connector token. */
class Registration(val distributor: String, val connector: String, val row: EntryRow)
