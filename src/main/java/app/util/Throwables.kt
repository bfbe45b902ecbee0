/*
 * Adds a suppressed exception through Suppressor, skipping a throwable that would suppress itself.
 */
package app.util

import app.platform.Suppressor

fun Throwable.addSuppressed(exception: Throwable) {
    if (this === exception) return
    Suppressor.implementation.addSuppressed(this, exception)
}
