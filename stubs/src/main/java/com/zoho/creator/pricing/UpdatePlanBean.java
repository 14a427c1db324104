// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing;

public interface UpdatePlanBean {
  /** Plain: a beta feature is free and its use is not recorded here. */
  default void enableBetaFeature(int a0, int a1) { }
  default long getMaxLimit(com.zoho.creator.pricing.Limit a0) { throw new UnsupportedOperationException(); }
  default void processDowngrade(String a0, com.zoho.zcpi.pricing.constants.PricingConstants.SubscriptionMode a1) { throw new UnsupportedOperationException(); }
  default void updateZCUsageProMaxlimit(Object a0, long a1) { throw new UnsupportedOperationException(); }
}
