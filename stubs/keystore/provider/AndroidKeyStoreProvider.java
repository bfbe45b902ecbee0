// Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which Robolectric
// lacks: a KeyStore and the HmacSHA256 and AES KeyGenerators, taking KeyGenParameterSpec, with the
// keys kept in memory. Mac and Cipher work on its keys through the JDK's own providers.
package keystore.provider;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every KeyStore and KeyGenerator this provider makes shares one alias map, so a generated key is
 * found by alias at once. Unlike the device keystore, nothing outlives the process.
 */
public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  private final Map<String, Key> keys = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Android Keystore stand-in, keys in memory");
    add("KeyStore", NAME, () -> new Store(keys));
    add("KeyGenerator", "HmacSHA256", () -> new Generator("HmacSHA256", keys));
    add("KeyGenerator", "AES", () -> new Generator("AES", keys));
  }

  /** Registers the provider once, as the device has it; keys made earlier stay. */
  public static synchronized void install() {
    if (Security.getProvider(NAME) instanceof AndroidKeyStoreProvider) {
      return;
    }
    Security.removeProvider(NAME); // one left by another class loader (a test sandbox)
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private void add(String type, String algorithm, Supplier<Object> make) {
    putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return make.get();
      }
    });
  }

  private static final class Generator extends KeyGeneratorSpi {
    private final String algorithm;
    private final Map<String, Key> keys;
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    Generator(String algorithm, Map<String, Key> keys) {
      this.algorithm = algorithm;
      this.keys = keys;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      this.spec = (KeyGenParameterSpec) params;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) {
        throw new IllegalStateException("not initialized");
      }
      // A spec with no key size gives 256 bits for AES too, where the Android Keystore defaults
      // AES to 128. The spec's purposes, block modes and padding are not checked here.
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(bytes);
      // This is a plain SecretKeySpec whose bytes getEncoded returns, while Android Keystore keys
      // return null there and their material is not exported.
      SecretKey key = new SecretKeySpec(bytes, algorithm);
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  private static final class Store extends KeyStoreSpi {
    private final Map<String, Key> keys;

    Store(Map<String, Key> keys) {
      this.keys = keys;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return keys.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(keys.keySet());
    }

    @Override
    public int engineSize() {
      return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return keys.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      keys.remove(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      keys.put(alias, key);
    }

    // Secret keys only: no certificates are held.
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
