package keystore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;

/**
 * Manages the connection to the Android Keystore.
 */
public final class AndroidKeystoreUtil {

  /**
   * Shared by key creation and cipher setup so that two callers cannot both find an alias missing
   * and both generate a key.
   */
  public static final Object LOCK = new Object();

  public AndroidKeystoreUtil() {
    new Config();
  }

  /**
   * Creates a new secret key in Android Keystore unless the alias already exists;
   * returns whether a key was created.
   */
  public static boolean createKeyIfMissing(String keyId) throws GeneralSecurityException {
    synchronized (LOCK) {
      var encodedKeyId = AliasEncoder.encode(keyId);
      KeyStore keyStore;
      try {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded before any lookup; the IOException is wrapped so
        // callers handle only GeneralSecurityException.
        keyStore.load(null);
      } catch (IOException ex) {
        throw new GeneralSecurityException(ex);
      }
      // An existing key is never replaced; false means the alias was already present.
      if (keyStore.containsAlias(encodedKeyId)) {
        return false;
      }
      KeystoreKeys.generateKey(encodedKeyId);
    }
    return true;
  }

  /**
   * Returns a new instance of AesGcmCipher.
   */
  public static AesGcmCipher createCipher(String keyId) throws GeneralSecurityException {
    synchronized (LOCK) {
      var cipher = new AesGcmCipher(AliasEncoder.encode(keyId));

      // Test keyId by encrypting and decrypting a plaintext example.
      byte[] plaintext = RandomBytes.generate(10);
      byte[] associatedData = new byte[0];
      byte[] ciphertext = cipher.encrypt(plaintext, associatedData);
      byte[] decrypted = cipher.decrypt(ciphertext, associatedData);
      // On a mismatch no cipher is returned, so callers never receive one that fails the round
      // trip.
      if (!Arrays.equals(plaintext, decrypted)) {
        throw new KeyStoreException("cannot use Android Keystore: "
            + "encryption/decryption of non-empty message and empty aad "
            + "returns an incorrect result");
      }

      return cipher;
    }
  }

  public static final class Config {}
}
