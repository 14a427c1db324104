// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing.util;

public class PricingUtil {
  public PricingUtil() { }
  public static boolean isPaidPlan(int a0) { throw new UnsupportedOperationException(); }
}
