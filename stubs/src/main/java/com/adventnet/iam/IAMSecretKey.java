// Stand-in for the sign-in service: a secret key of its key store, with its expiry.
package com.adventnet.iam;

import javax.crypto.SecretKey;

public class IAMSecretKey {
  private final SecretKey key;
  private final long expiryTime;

  IAMSecretKey(SecretKey key, long expiryTime) {
    this.key = key;
    this.expiryTime = expiryTime;
  }

  public SecretKey getKey() { return key; }
  boolean isValid() { return System.currentTimeMillis() < expiryTime; }
}
