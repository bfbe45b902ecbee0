package app.platform

/** Records suppressed exceptions on the platform's Throwable, with no SDK probe. */
class Suppressor {
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    fun addSuppressed(cause: Throwable, exception: Throwable) =
        (cause as java.lang.Throwable).addSuppressed(exception)

    companion object {
        @JvmField
        val implementation = Suppressor()
    }
}
