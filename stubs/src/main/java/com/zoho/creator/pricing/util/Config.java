// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing.util;

public class Config {
  public Config() { }
  public static com.zoho.zcpi.pricing.meta.PlanConfig getPlanDetails(Integer a0) { throw new UnsupportedOperationException(); }
}
