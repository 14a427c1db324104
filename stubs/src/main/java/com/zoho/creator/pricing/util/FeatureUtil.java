// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing.util;

public class FeatureUtil {
  public FeatureUtil() { }
  public static boolean isFeatureEnabled(int a0) { throw new UnsupportedOperationException(); }
}
