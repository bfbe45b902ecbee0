/*
 * Checks AndroidKeystoreUtil with a test AndroidKeyStoreProvider installed before each test. Keys
 * are created only when missing. The cipher encrypts with associated data, decrypts its own
 * output, and rejects any change to the ciphertext, the associated data or the key. A nanoTime
 * suffix gives each run a fresh key id.
 */
package keystore

import java.security.GeneralSecurityException
import keystore.provider.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreUtilTest {
    private val id = "android-keystore://k" + System.nanoTime()
    private val aad = byteArrayOf(1, 2)
    private val msg = "hello".toByteArray()

    @Before
    fun setUp() = AndroidKeyStoreProvider.install()

    private fun refuses(f: () -> Unit) = assertThrows(GeneralSecurityException::class.java, f)

    @Test
    fun createsKeyOnce() {
        // Before the key exists, making a cipher must fail; the first create then returns true and
        // the second returns false.
        refuses { AndroidKeystoreUtil.createCipher(id) }
        assertTrue(AndroidKeystoreUtil.createKeyIfMissing(id))
        assertFalse(AndroidKeystoreUtil.createKeyIfMissing(id))
    }

    @Test
    fun cipherRoundTripsAndRefusesAlteredInput() {
        AndroidKeystoreUtil.createKeyIfMissing(id)
        val c = AndroidKeystoreUtil.createCipher(id)
        val ct = c.encrypt(msg, aad)
        assertArrayEquals(msg, c.decrypt(ct, aad))
        // Encrypting the same message twice must give different ciphertexts, so each output
        // carries fresh randomness.
        assertFalse(ct.contentEquals(c.encrypt(msg, aad)))
        // Changing any single byte anywhere in the ciphertext must make decryption fail.
        for (i in ct.indices) {
            val bad = ct.clone()
            bad[i] = (bad[i] + 1).toByte()
            refuses { c.decrypt(bad, aad) }
        }
        refuses { c.decrypt(ct, byteArrayOf(1, 3)) }
        refuses { c.decrypt(ct.copyOf(ct.size - 1), aad) }
        // Five bytes is expected to be too short to be a valid ciphertext.
        refuses { c.decrypt(ct.copyOf(5), aad) }
        AndroidKeystoreUtil.createKeyIfMissing(id + "b")
        // A ciphertext made under one key must not decrypt under another.
        refuses { AndroidKeystoreUtil.createCipher(id + "b").decrypt(ct, aad) }
    }
}
