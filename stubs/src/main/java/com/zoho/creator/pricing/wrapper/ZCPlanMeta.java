// Stand-in for the pricing service: it answers unpaid (the free plan, no paid feature); members not run here throw UnsupportedOperationException.
package com.zoho.creator.pricing.wrapper;

public class ZCPlanMeta {
  public ZCPlanMeta() { }
  public Integer getCurrentPlanNo() {
    return (Integer) com.zoho.creator.pricing.meta.CreatorPlan.FREE.getPlanNo();
  }
  public static com.zoho.creator.pricing.wrapper.ZCPlanMeta getInstance() {
    return new ZCPlanMeta();
  }
  public boolean isFreePlan(int a0) {
    return a0 == (Integer) com.zoho.creator.pricing.meta.CreatorPlan.FREE.getPlanNo();
  }
}
