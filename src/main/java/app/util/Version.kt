/*
 * Represents a fixed version whose ordering, equality and hash all come from code; every instance
 * carries the same code, so all instances compare equal.
 */
package app.util

class Version : Comparable<Version> {
    val code: Int = 131604

    override fun compareTo(other: Version): Int = code - other.code

    override fun equals(other: Any?): Boolean = when (other) {
        is Version -> code == other.code
        else -> false
    }

    override fun hashCode(): Int = code

    override fun toString(): String = "2.2.20"

    companion object {
        @JvmField
        val CURRENT = Version()
    }
}
