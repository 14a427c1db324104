// Stand-in for the pricing service's plan record of a user or a space: it answers unpaid (no plan bought, the free plan).
package com.adventnet.appcreator.util;

public class ZuidVsPlanNew {
  public ZuidVsPlanNew() { }
  public String getAllPlans() { return String.valueOf(getPlan()); }
  public static com.adventnet.appcreator.util.ZuidVsPlanNew getInstance(Long a0) { return new ZuidVsPlanNew(); }
  public static com.adventnet.appcreator.util.ZuidVsPlanNew getInstanceForSpaceId(Long a0) { return new ZuidVsPlanNew(); }
  public int getPlan() { return (Integer) com.zoho.creator.pricing.meta.CreatorPlan.FREE.getPlanNo(); }
  public boolean isPresent() { return false; }
}
