/*
 * Keeps a tamper flag and a baseline HMAC in private shared preferences. The HMAC is computed with
 * a key held in the Android Keystore over a list of app and device values. isTampered compares a
 * fresh HMAC with the baseline: the first call stores a baseline and reports false, a mismatch
 * sets the persistent flag and reports true, and a match returns the flag. Only
 * updateIntegrityHmac and resetIntegrity move the baseline, and only resetIntegrity clears the
 * flag.
 */
package ru.torrolix.vinchat

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import javax.crypto.KeyGenerator
import java.security.KeyStore

object IntegrityStore {
    private const val PREFS_NAME = "vinchat_secure_prefs"
    private const val HMAC_KEY = "integrity_hmac"
    private const val TAMPERED_KEY = "tampered"
    private const val KEY_ALIAS = "vinchat_integrity_hmac"
    private const val TAG = "IntegrityStore"

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Calls the non-public android.os.SystemProperties.get(String) through reflection; any lookup
     * or invocation failure gives null, which callers replace with a placeholder.
     */
    private fun getSystemProperty(key: String): String? {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            method.invoke(null, key) as? String
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The factors go into the MAC in this fixed order, so reordering, adding or removing one
     * changes every HMAC and makes stored baselines mismatch. Because version name, version code,
     * build fingerprint and SDK level are included, an app or system update also changes the
     * result.
     */
    private fun buildStringFactors(context: Context): List<String> {
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

        val factors = mutableListOf<String>()

        // 1. Package name
        factors.add(context.packageName)

        // 2. Signature
        try {
            // From API 28 the signer comes from signingInfo: apkContentsSigners when there are
            // several signers, otherwise signingCertificateHistory, taking the first entry. Any
            // exception just leaves the signature out of the list.
            val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = packageInfo?.signingInfo
                val signatures: Array<Signature>? =
                    if (info != null && info.hasMultipleSigners()) {
                        info.apkContentsSigners
                    } else if (info != null) {
                        info.signingCertificateHistory
                    } else null
                signatures?.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                packageInfo?.signatures?.firstOrNull()
            }
            signature?.let { factors.add(it.toCharsString()) }
        } catch (_: Exception) {
            // Игнорируем ошибки в этой проверке
        }

        // 3. Android ID
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        factors.add(androidId ?: "unknown_android_id")

        // 4. VersionName
        factors.add(packageInfo?.versionName ?: "unknown_version")

        // 5. VersionCode
        @Suppress("DEPRECATION")
        val versionCode = packageInfo?.versionCode?.toString() ?: "0"
        factors.add(versionCode)

        // 6. Fingerprint (reflection)
        val fingerprint = getSystemProperty("ro.build.fingerprint")
        factors.add(fingerprint ?: "unknown_fingerprint")

        // 7. SDK version
        val sdkVersion = getSystemProperty("ro.build.version.sdk")
        factors.add(sdkVersion ?: "0")

        return factors
    }

    /**
     * Creates the key on first use and returns the Base64 HMAC-SHA256 of the factors without line
     * breaks; Keystore and MAC exceptions reach the caller.
     */
    private fun calculateIntegrityHmac(context: Context): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // Generate key if missing
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            generateKey()
        }

        val key = keyStore.getKey(KEY_ALIAS, null)
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        mac.init(key)

        buildStringFactors(context).forEach { factor ->
            mac.update(factor.toByteArray(Charsets.UTF_8))
        }

        val hmacBytes = mac.doFinal()
        return Base64.encodeToString(hmacBytes, Base64.NO_WRAP)
    }

    private fun generateKey() {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
            "AndroidKeyStore"
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN
        ).apply {
            setDigests(KeyProperties.DIGEST_SHA256)
            // No user authentication or biometric binding is required, so the key can be used
            // without prompting the user.
            setUserAuthenticationRequired(false)
            setInvalidatedByBiometricEnrollment(false)
        }.build()

        keyGenerator.init(parameterSpec)
        keyGenerator.generateKey()
        Log.d(TAG, "HMAC key generated in Android Keystore")
    }

    /** Returns true if tampering was detected. */
    fun isTampered(context: Context): Boolean {
        val prefs = getSharedPreferences(context)
        val storedHmac = prefs.getString(HMAC_KEY, null)

        // There is no baseline to compare against yet, so the current state becomes the baseline.
        if (storedHmac == null) {
            // No stored HMAC yet. Just update HMAC to the current state.
            updateIntegrityHmac(context)
            return false
        }

        val currentHmac = calculateIntegrityHmac(context)
        // The stored baseline is not replaced here, so later calls keep mismatching until
        // updateIntegrityHmac or resetIntegrity runs. For example, after an upgrade that changes
        // versionCode, every call returns true.
        if (currentHmac != storedHmac) {
            Log.w(TAG, "Integrity HMAC mismatch! Possible tampering detected.")
            markTampered(context)
            return true
        }

        // The HMAC matches, but a flag set earlier by markTampered still makes this return true.
        return prefs.getBoolean(TAMPERED_KEY, false)
    }

    fun markTampered(context: Context) {
        getSharedPreferences(context)
            .edit()
            .putBoolean(TAMPERED_KEY, true)
            .apply()
        Log.e(TAG, "App marked as tampered!")
    }

    /** Remove integrity state. */
    fun resetIntegrity(context: Context) {
        getSharedPreferences(context)
            .edit()
            .remove(HMAC_KEY)
            .remove(TAMPERED_KEY)
            .apply()
        Log.d(TAG, "Integrity state reset")
    }

    /** Recalculates and stores the baseline HMAC. */
    fun updateIntegrityHmac(context: Context) {
        try {
            val hmac = calculateIntegrityHmac(context)
            getSharedPreferences(context)
                .edit()
                .putString(HMAC_KEY, hmac)
                .apply()
            Log.d(TAG, "Integrity HMAC updated successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update integrity HMAC", e)
        }
    }
}
