// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class OrgUtil {
  public OrgUtil() { }
  public static void addOrUpdateOrgAppOwner(Long a0, Long a1, String a2) { throw new UnsupportedOperationException(); }
  public static void changeAppAdmin(Long a0, Long a1) { throw new UnsupportedOperationException(); }
  public static void createPortalForSites(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
}
