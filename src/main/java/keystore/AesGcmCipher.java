package keystore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with a key held in the Android Keystore. A ciphertext is the 12-byte IV followed by the
 * encrypted data and the 16-byte tag.
 */
public final class AesGcmCipher {

  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_SIZE = 12;
  private static final int TAG_SIZE_BITS = 128;

  private final Key key;

  public AesGcmCipher(String alias) throws GeneralSecurityException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    try {
      keyStore.load(null);
    } catch (IOException ex) {
      throw new GeneralSecurityException(ex);
    }
    key = keyStore.getKey(alias, null);
  }

  public byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // The Keystore picks a random IV itself; it is carried in front of the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(associatedData);
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(plaintext);
    byte[] ciphertext = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
    System.arraycopy(encrypted, 0, ciphertext, IV_SIZE, encrypted.length);
    return ciphertext;
  }

  public byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
    if (ciphertext.length < IV_SIZE) {
      throw new GeneralSecurityException("ciphertext too short");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE_BITS, ciphertext, 0, IV_SIZE));
    cipher.updateAAD(associatedData);
    return cipher.doFinal(ciphertext, IV_SIZE, ciphertext.length - IV_SIZE);
  }
}
