package keystore;

/**
 * Turns a key id of the form {@code android-keystore://<alias>} into its Android Keystore alias.
 */
public final class AliasEncoder {

  private static final String PREFIX = "android-keystore://";

  public static String encode(String keyId) {
    if (!keyId.startsWith(PREFIX)) {
      throw new IllegalArgumentException("key id must start with " + PREFIX);
    }
    return keyId.substring(PREFIX.length());
  }
}
