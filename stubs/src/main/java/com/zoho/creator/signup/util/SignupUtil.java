// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.signup.util;

public class SignupUtil {
  public SignupUtil() { }
  public static String checkAndRenamePortalName(String a0) { throw new UnsupportedOperationException(); }
  public static long createServiceOrg(com.zoho.creator.authorization.user.CreatorUser a0, String a1, String a2, boolean a3, com.zoho.creator.authz.workspace.Workspace.AccountType a4) { throw new UnsupportedOperationException(); }
  public static boolean isC5SignUpPlan(Object a0) { throw new UnsupportedOperationException(); }
  public static boolean isC6SignupPropertyEnabled(long a0) { throw new UnsupportedOperationException(); }
  public static boolean isSignupRestrictedURL(String a0) { throw new UnsupportedOperationException(); }
}
