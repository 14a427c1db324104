// Stand-in for the sign-in service: a secret key of its key store, with its label and expiry.
package com.adventnet.iam;

import javax.crypto.SecretKey;

public class IAMSecretKey {
  private final String label;
  private final SecretKey key;
  private final long expiryTime;

  IAMSecretKey(String label, SecretKey key, long expiryTime) {
    this.label = label;
    this.key = key;
    this.expiryTime = expiryTime;
  }

  public String getLabel() { return label; }
  public SecretKey getKey() { return key; }
  boolean isValid() { return System.currentTimeMillis() < expiryTime; }
}
