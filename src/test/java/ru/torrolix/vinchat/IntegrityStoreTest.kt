/*
 * Checks the tamper flag kept by IntegrityStore against the device's secure ANDROID_ID. Once a
 * check has seen the changed id, isTampered stays true even after updateIntegrityHmac, and only
 * resetIntegrity clears it.
 */
package ru.torrolix.vinchat

import android.provider.Settings
import keystore.provider.AndroidKeyStoreProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IntegrityStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidKeyStoreProvider.install()

    private fun changeDevice() =
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "other")

    @Test
    fun mismatchMarksTamperedUntilReset() {
        assertFalse(IntegrityStore.isTampered(ctx))
        assertFalse(IntegrityStore.isTampered(ctx))
        changeDevice()
        assertTrue(IntegrityStore.isTampered(ctx))
        IntegrityStore.updateIntegrityHmac(ctx)
        assertTrue(IntegrityStore.isTampered(ctx))
        IntegrityStore.resetIntegrity(ctx)
        assertFalse(IntegrityStore.isTampered(ctx))
        assertFalse(IntegrityStore.isTampered(ctx))
    }

    @Test
    fun updateTakesNewBaseline() {
        IntegrityStore.isTampered(ctx)
        // Unlike the first test, no check runs between the change and the update, so the update
        // takes the new id as its baseline and the next check passes.
        changeDevice()
        IntegrityStore.updateIntegrityHmac(ctx)
        assertFalse(IntegrityStore.isTampered(ctx))
    }
}
