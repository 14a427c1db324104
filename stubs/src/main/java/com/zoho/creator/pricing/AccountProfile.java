// Stand-in for the pricing service: it answers unpaid (the free plan, no paid feature); members not run here throw UnsupportedOperationException.
package com.zoho.creator.pricing;

public class AccountProfile {
  public AccountProfile() { }
  public static String getBundlePricingView(Long a0) {
    // Every space is on the free plan: its view is the free plan's.
    return com.zoho.creator.pricing.meta.CreatorPlan.FREE.name().toLowerCase();
  }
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
