package app.model

/** A row of the distributors table: the distributor and the one it falls back from, if any. */
data class DistributorRow(val id: String, val fallbackFrom: String?)
