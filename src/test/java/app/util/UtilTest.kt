/*
 * Checks three helpers in app.util. The first is the addSuppressed extension, imported as
 * suppress, which skips the receiver itself. The second is SynchronizedLazyImpl, which keeps no
 * value when its initializer throws and runs it again on the next read. The third is equality and
 * hashing for Pair and Version.
 */
package app.util

import org.junit.Assert.*
import org.junit.Test
import app.util.addSuppressed as suppress

class UtilTest {
    @Test fun addSuppressedRecordsOthersNotSelf() {
        val e = Exception(); val s = Exception()
        e.suppress(s); e.suppress(e)
        assertArrayEquals(arrayOf<Throwable>(s), e.suppressed)
    }

    @Test fun lazyRunsOnceAndRetriesAfterThrow() {
        var calls = 0
        val lazy = SynchronizedLazyImpl { if (++calls == 1) error("x") else calls }
        assertThrows(IllegalStateException::class.java) { lazy.value }
        assertFalse(lazy.isInitialized())
        assertEquals(2, lazy.value); assertEquals(2, lazy.value)
        // There are two calls in total, the failed first run and the successful second, and the
        // cached 2 also serves toString.
        assertEquals(2, calls); assertTrue(lazy.isInitialized()); assertEquals("2", lazy.toString())
    }

    @Test fun pairAndVersionCompareAndHash() {
        // Pair(1, 2) hashes to 31 * 1 + 2 = 33 and a null second counts as 0, while Pair(2, 1)
        // gives 63, so the two hashes differ.
        assertEquals(33, Pair(1, 2).hashCode())
        assertEquals(31 * "a".hashCode(), Pair("a", null).hashCode())
        assertEquals(Pair("a", null), Pair("a", null))
        assertNotEquals(Pair(1, 2), Pair(2, 1))
        assertNotEquals(Pair(1, 2).hashCode(), Pair(2, 1).hashCode())
        val v = Version()
        assertEquals(0, v.compareTo(Version.CURRENT)); assertEquals(v, Version.CURRENT)
        assertEquals(v.code, v.hashCode())
    }
}
