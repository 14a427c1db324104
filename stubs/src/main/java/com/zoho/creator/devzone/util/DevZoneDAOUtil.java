// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.devzone.util;

public class DevZoneDAOUtil {
  public DevZoneDAOUtil() { }
  public static java.util.Map<Long,java.util.Set<Long>> getSourceAppIdVsAppIdFromApplicationProperty() { throw new UnsupportedOperationException(); }
}
