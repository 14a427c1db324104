// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zcpi.pricing.meta;

public class PlanConfig {
  public PlanConfig() { }
  public Object getPlanNo() { throw new UnsupportedOperationException(); }
}
