// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.customapps.marketplace.util;

public class MarketplaceUtil {
  public MarketplaceUtil() { }
  public static String installApp(String a0, long a1, Long a2, Long a3, boolean a4) { throw new UnsupportedOperationException(); }
}
