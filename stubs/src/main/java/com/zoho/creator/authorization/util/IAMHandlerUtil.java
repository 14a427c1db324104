// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.util;

public class IAMHandlerUtil {
  public IAMHandlerUtil() { }
  public static void deleteUserFromAdmin(long a0) { throw new UnsupportedOperationException(); }
  public static void updateEmailInGAppsDomainTable(String a0, String a1) { throw new UnsupportedOperationException(); }
  public static void updateOwnerUserList(String a0, String a1, Object a2, javax.servlet.http.HttpServletRequest a3) { throw new UnsupportedOperationException(); }
  public static void updateUserIdInReferenceTable(String a0, String a1) { throw new UnsupportedOperationException(); }
}
