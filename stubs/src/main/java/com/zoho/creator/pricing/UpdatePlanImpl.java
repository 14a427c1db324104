// Stand-in for the pricing service: it answers unpaid (the free plan, no paid feature); members not run here throw UnsupportedOperationException. Limits of the free plan come from the settings pricing.free.<LIMIT>; a limit raised for a space (updateZCUsageProMaxlimit) holds for that space while the server runs.
package com.zoho.creator.pricing;

public class UpdatePlanImpl implements com.zoho.creator.pricing.UpdatePlanBean {
  private static final java.util.Map<String, Long> RAISED_LIMITS = new java.util.concurrent.ConcurrentHashMap<String, Long>();
  private final String space;
  public UpdatePlanImpl(String space) {
    this.space = space;
  }
  public static com.zoho.creator.pricing.UpdatePlanImpl getInstance(String a0) {
    return new UpdatePlanImpl(a0);
  }
  public long getMaxLimit(com.zoho.creator.pricing.Limit a0) {
    Long raised = RAISED_LIMITS.get(space + ":" + a0.getLimitName());
    // Else the free plan's limit, from the setting pricing.free.<LIMIT> (default 1).
    return raised != null ? raised : Long.parseLong(System.getProperty("pricing.free." + a0.name(), "1"));
  }
  public void updateZCUsageProMaxlimit(Object a0, long a1) {
    RAISED_LIMITS.put(space + ":" + a0, a1);
  }
}
