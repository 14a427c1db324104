// Stand-in for the pricing service's plans: the plans the platform names, numbered in order.
package com.zoho.creator.pricing.meta;

public enum CreatorPlan {
  ZOHO_ONE_ENTERPRISE_TRIAL_V6, FREE;
  public Object getPlanNo() {
    return ordinal();
  }
}
