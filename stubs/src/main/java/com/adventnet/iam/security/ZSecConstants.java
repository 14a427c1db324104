// Stand-in for the sign-in service's security constants: the features a trusted domain is checked for.
package com.adventnet.iam.security;

public class ZSecConstants {
  public enum TRUSTED_FEATURES {
    IFRAME(1);
    public final int value;
    TRUSTED_FEATURES(int value) { this.value = value; }
  }
}
