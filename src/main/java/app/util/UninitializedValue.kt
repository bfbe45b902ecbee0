package app.util

/** Marks a lazy value whose initializer has not yet completed. */
internal object UninitializedValue
