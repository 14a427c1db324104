// Stand-in for the pricing service: it answers unpaid (the free plan, no paid feature); members not run here throw UnsupportedOperationException.
package com.zoho.creator.pricing;

public class AccountProfile {
  public AccountProfile() { }
  public static String getBundlePricingView(Long a0) { throw new UnsupportedOperationException(); }
  public static Object getDefaultBundlePlanNo() {
    return com.zoho.creator.pricing.meta.CreatorPlan.FREE.getPlanNo();
  }
  public static boolean isPaidPlan() {
    return false;
  }
  public static Boolean isPaidPlan(Integer a0) {
    return Boolean.FALSE;
  }
  public static boolean isTrialPlan(Integer a0) {
    return false;
  }
}
