/*
 * Holds two nullable values compared by value, first then second, with equals using ==.
 */
package app.util

import java.io.Serializable

class Pair (
    val first: Any?,
    val second: Any?
) : Serializable {
    operator fun component1(): Any? = first

    operator fun component2(): Any? = second

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Pair -> false
            else -> when {
                first != other.first -> false
                second != other.second -> false
                else -> true
            }
        }
    }

    override fun hashCode(): Int {
        // A null part counts as 0; for example, Pair(1, 2) hashes to 31*1 + 2 = 33.
        return 31 * (first?.hashCode() ?: 0) + (second?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "($first, $second)"
    }
}
