// Stand-in for the pricing service: it answers unpaid (the free plan, no paid feature); members not run here throw UnsupportedOperationException. Limits of the free plan come from the settings pricing.free.<LIMIT>.
package com.zoho.creator.pricing;

public class UpdatePlanImpl implements com.zoho.creator.pricing.UpdatePlanBean {
  public UpdatePlanImpl() { }
  public static com.zoho.creator.pricing.UpdatePlanImpl getInstance(String a0) {
    return new UpdatePlanImpl();
  }
  public long getMaxLimit(com.zoho.creator.pricing.Limit a0) {
    // The free plan's limit, from the setting pricing.free.<LIMIT> (default 1).
    return Long.parseLong(System.getProperty("pricing.free." + a0.name(), "1"));
  }
}
