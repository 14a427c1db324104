// Stand-in for the pricing service: it answers unpaid (the free plan, no paid feature); members not run here throw UnsupportedOperationException.
package com.zoho.creator.pricing.util;

public class FeatureUtil {
  public FeatureUtil() { }
  public static boolean isFeatureEnabled(int a0) {
    return false;
  }
}
