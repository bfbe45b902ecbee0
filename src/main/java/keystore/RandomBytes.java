/*
 * Fills a new array of n bytes from one shared SecureRandom; n of zero gives an empty array, and a
 * negative n throws.
 */
package keystore;

import java.security.SecureRandom;

/**
 * Secure random bytes.
 */
public final class RandomBytes {

  private static final SecureRandom RANDOM = new SecureRandom();

  public static byte[] generate(int n) {
    byte[] bytes = new byte[n];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
