// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing.meta;

public enum CreatorPlan {
  ZOHO_ONE_ENTERPRISE_TRIAL_V6, FREE;
  public Object getPlanNo() { throw new UnsupportedOperationException(); }
}
