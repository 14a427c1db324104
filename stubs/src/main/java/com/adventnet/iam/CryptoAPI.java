// Stand-in for the sign-in service's key store: secret keys made here by label (with javax.crypto), kept in memory for their validity.
package com.adventnet.iam;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.crypto.KeyGenerator;

public class CryptoAPI {
  private static final Map<String, IAMSecretKey> KEYS = new ConcurrentHashMap<String, IAMSecretKey>();

  /** The key of the label, while it is valid; null otherwise. */
  public IAMSecretKey getSecretKey(String label) {
    IAMSecretKey key = KEYS.get(label);
    return key != null && key.isValid() ? key : null;
  }

  /** Makes a key of the algorithm and length (bits) under the label, valid for the days (0 or less: for ever); false when the algorithm is unknown. */
  public boolean createSecretKey(String label, int validityDays, String algorithm, int length) {
    try {
      KeyGenerator generator = KeyGenerator.getInstance(algorithm);
      generator.init(length);
      long expiry = validityDays > 0 ? System.currentTimeMillis() + TimeUnit.DAYS.toMillis(validityDays) : Long.MAX_VALUE;
      KEYS.put(label, new IAMSecretKey(generator.generateKey(), expiry));
      return true;
    } catch (NoSuchAlgorithmException e) {
      return false;
    }
  }
}
