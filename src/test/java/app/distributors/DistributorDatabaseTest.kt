/*
 * Robolectric tests of DistributorDatabase's save, fallback and acknowledge rules, checked against
 * what each call returns and the rows left in the table. One more test drives recorder actions
 * through ActionTask with a recording result.
 */
package app.distributors

import app.model.DistributorRow
import com.llfbandit.record.RecorderWrapper
import com.llfbandit.record.record.model.RecordConfig
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DistributorDatabaseTest {
    private val db = DistributorDatabase(RuntimeEnvironment.getApplication())

    private fun rows() = DistributorDatabase.queryDistributors("1", null, db.openHelper.readableDatabase)

    private fun row(id: String, from: String? = null) = DistributorRow(id, from)

    @Test
    fun saveKeepsOneDistributorAndMoveOneRowPerFallback() {
        db.saveDistributor("a")
        // Saving a new distributor returns the row it replaced.
        assertEquals(setOf(row("a")), db.saveDistributor("b"))
        assertEquals(row("b"), db.currentDistributor())
        // The first move into b returns nothing and the second returns the earlier row c, so only
        // one row falls back to b at a time.
        assertEquals(emptySet<DistributorRow>(), db.moveToFallback("c", "b"))
        assertEquals(setOf(row("c", "b")), db.moveToFallback("d", "b"))
        assertEquals(setOf(row("b"), row("d", "b")), rows())
    }

    @Test
    fun acknowledgeSetsAckAndDropsRowsFallingBackFromIt() {
        db.saveDistributor("a")
        db.moveToFallback("c", "a")
        // Acknowledging a returns the row falling back from it, and rows() then no longer holds
        // that row.
        assertEquals(setOf(row("c", "a")), db.acknowledgeDistributor("a"))
        assertEquals(setOf(row("a")), rows())
        // ack is stored as 1 on the acknowledged row.
        db.openHelper.readableDatabase.rawQuery("SELECT ack FROM distributors", null).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
    }

    @Test
    fun moveRefusesSelfFallbackAndMissingTarget() {
        db.saveDistributor("a")
        assertThrows(SelfFallbackException::class.java) { db.moveToFallback("a", "a") }
        // A move to a missing target returns nothing and leaves the table as it was.
        assertEquals(emptySet<DistributorRow>(), db.moveToFallback("c", "x"))
        assertEquals(setOf(row("a")), rows())
    }

    @Test
    fun recorderActionsAnswerTheResult() {
        val answers = mutableListOf<String?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add("ok") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorMessage) }
            override fun notImplemented() {}
        }
        val wrapper = RecorderWrapper()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "a.m4a")
        // Ends in Unit so the lambda's type does not depend on what stop returns.
        val stop = { wrapper.stop(); Unit }
        ActionTask(wrapper, RecordConfig(file.path), result, 2).invoke()
        ActionTask({ w: RecorderWrapper -> w.pause() }, result, wrapper, 1).invoke()
        assertTrue(file.exists() && wrapper.isPaused)
        ActionTask(stop, result, wrapper, 3).invoke()
        ActionTask(stop, result, wrapper, 3).invoke()
        // Start, pause and the first stop answer success; the second stop finds nothing recording
        // and answers with an error message.
        assertEquals(listOf("ok", "ok", "ok", "Recorder is not recording"), answers)
    }
}
