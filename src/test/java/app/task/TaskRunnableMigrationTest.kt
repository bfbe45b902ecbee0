/*
 * Runs TaskRunnable with code 7 under Robolectric to check that values stored in the connector
 * SharedPreferences file move into DistributorDatabase and that the file is emptied afterwards.
 * The first test seeds a distributor, an ack flag and two instances, and expects only the instance
 * seeded with a connector value to become a registration. The second test seeds no distributor and
 * expects nothing to be kept at all.
 */
package app.task

import app.distributors.DistributorDatabase
import app.model.DistributorRow
import app.model.EntryRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import push.ResultStore

@RunWith(RobolectricTestRunner::class)
class TaskRunnableMigrationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = DistributorDatabase(context)
    private val prefs = context.getSharedPreferences("unifiedpush.connector", 0)

    /**
     * Reads the first column of the first row as a string, so numeric results such as ack or
     * count(*) come back as text like "1" or "0".
     */
    private fun query(sql: String) = db.openHelper.readableDatabase.rawQuery(sql, null).use {
        it.moveToFirst()
        it.getString(0)
    }

    @Test
    fun migratesDistributorAndInstancesWithConnector() {
        prefs.edit().putString("unifiedpush.distributor", "d").putBoolean("unifiedpush.distributor_ack", true)
            .putStringSet("unifiedpush.instances", setOf("i1", "i2"))
            .putString("i1/unifiedpush.connector", "t1").putString("i1/unifiedpush.message", "m")
            .putString("i2/unifiedpush.vapid", "v").commit()
        TaskRunnable(7, ResultStore(db), context).run()
        assertEquals(DistributorRow("d", null), db.currentDistributor())
        assertEquals("1", query("SELECT ack FROM distributors"))
        // The expected set holds only i1, the instance seeded with a connector value; i2 was
        // seeded with nothing but a vapid value.
        assertEquals(setOf(EntryRow("i1", "m", null)), db.registrations("d"))
        assertEquals("t1", query("SELECT connector FROM registrations"))
        // Every preference key, whether migrated or dropped, is expected to be gone.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun removesEveryKeyWhenNoDistributorWasKept() {
        prefs.edit().putBoolean("unifiedpush.distributor_ack", true).putStringSet("unifiedpush.instances", setOf("i1"))
            .putString("i1/unifiedpush.connector", "t1").commit()
        TaskRunnable(7, ResultStore(db), context).run()
        assertNull(db.currentDistributor())
        assertEquals("0", query("SELECT count(*) FROM registrations"))
        assertTrue(prefs.all.isEmpty())
    }
}
