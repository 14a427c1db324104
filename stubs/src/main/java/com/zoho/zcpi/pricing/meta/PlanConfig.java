// Stand-in for the pricing service: a plan's configuration (its number; the free plan's is 0).
package com.zoho.zcpi.pricing.meta;

public class PlanConfig {
  private int planNo;
  public PlanConfig() { }
  public PlanConfig(int planNo) { this.planNo = planNo; }
  public Object getPlanNo() { return planNo; }
}
