/*
 * Computes a value on first read and caches it, using double-checked locking on the instance
 * itself so concurrent readers run the initializer at most once.
 */
package app.util

import java.io.Serializable

class SynchronizedLazyImpl<T>(
    initializer: () -> T
) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer

    @Volatile
    private var cachedValue: Any? = UninitializedValue

    private val lock = this

    override val value: T
        get() {
            val current = cachedValue
            // A volatile read of an already set value skips the lock.
            if (current !== UninitializedValue) {
                return current as T
            }
            var result: Any? = null
            return synchronized(lock) {
                result = cachedValue
                if (result === UninitializedValue) {
                    result = initializer!!()
                    cachedValue = result
                    // Dropping the initializer releases what it captured; if the initializer
                    // throws, cachedValue stays unset and the next read runs it again.
                    initializer = null
                }
                result as T
            }
        }

    override fun isInitialized(): Boolean = cachedValue !== UninitializedValue

    override fun toString(): String {
        return when {
            cachedValue !== UninitializedValue -> value.toString()
            else -> "Lazy value not initialized yet."
        }
    }
}
