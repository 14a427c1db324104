// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class ZuidVsPlanNew {
  public ZuidVsPlanNew() { }
  public String getAllPlans() { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.util.ZuidVsPlanNew getInstance(Long a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.util.ZuidVsPlanNew getInstanceForSpaceId(Long a0) { throw new UnsupportedOperationException(); }
  public int getPlan() { throw new UnsupportedOperationException(); }
  public boolean isPresent() { throw new UnsupportedOperationException(); }
}
