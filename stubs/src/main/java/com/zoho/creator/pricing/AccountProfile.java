// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing;

public class AccountProfile {
  public AccountProfile() { }
  public static String getBundlePricingView(Long a0) { throw new UnsupportedOperationException(); }
  public static Object getDefaultBundlePlanNo() { throw new UnsupportedOperationException(); }
  public static boolean isPaidPlan() { throw new UnsupportedOperationException(); }
  public static Boolean isPaidPlan(Integer a0) { throw new UnsupportedOperationException(); }
  public static boolean isTrialPlan(Integer a0) { throw new UnsupportedOperationException(); }
}
