// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.util;

public class CreatorIAMUtil {
  public static String IAM_ORG_TYPE;
  public CreatorIAMUtil() { }
  public static boolean checkIsScreenNamePresent(String a0, Object a1, boolean a2, boolean a3) { throw new UnsupportedOperationException(); }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authorization.user.CreatorUser getCurrentUser() { throw new UnsupportedOperationException(); }
  public static long getCurrentZuid() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authorization.user.CreatorUser getIAMUserObject(Long a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authorization.user.CreatorUser getUserByEmailId(String a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authorization.user.CreatorUser getUserByZuid(long a0) { throw new UnsupportedOperationException(); }
  public static Object getUserName(com.zoho.creator.authorization.user.CreatorUser a0, Object a1) { throw new UnsupportedOperationException(); }
}
