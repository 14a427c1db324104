// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.customapps.marketplace.util;

public class MarketplaceAppsUtil {
  public MarketplaceAppsUtil() { }
  public static java.util.Map<Long,String> getAppIdVsAppUUID() { throw new UnsupportedOperationException(); }
}
