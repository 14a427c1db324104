// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing.util;

public class FeatureStatusUtil {
  public FeatureStatusUtil() { }
  public static boolean isNewShareModuleEnabled() { throw new UnsupportedOperationException(); }
}
