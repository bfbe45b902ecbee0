package player

/** Makes a new state out of the current one. */
fun interface Transform {
    fun apply(state: Any?): Any?
}
