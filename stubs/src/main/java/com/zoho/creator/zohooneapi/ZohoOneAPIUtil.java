// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.zohooneapi;

public class ZohoOneAPIUtil {
  public ZohoOneAPIUtil() { }
  public static String getCreatorServiceOrgId(String a0) { throw new UnsupportedOperationException(); }
}
