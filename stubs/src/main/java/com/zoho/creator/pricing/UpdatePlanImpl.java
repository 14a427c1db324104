// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing;

public class UpdatePlanImpl implements com.zoho.creator.pricing.UpdatePlanBean {
  public UpdatePlanImpl() { }
  public static com.zoho.creator.pricing.UpdatePlanImpl getInstance(String a0) { throw new UnsupportedOperationException(); }
  public long getMaxLimit(com.zoho.creator.pricing.Limit a0) { throw new UnsupportedOperationException(); }
}
