// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing.wrapper;

public class ZCPlanMeta {
  public ZCPlanMeta() { }
  public Integer getCurrentPlanNo() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.pricing.wrapper.ZCPlanMeta getInstance() { throw new UnsupportedOperationException(); }
  public boolean isFreePlan(int a0) { throw new UnsupportedOperationException(); }
}
