// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.edit.util;

public class ClientPortalUtil {
  public ClientPortalUtil() { }
  public static Object getPortalURL(Long a0) { throw new UnsupportedOperationException(); }
}
