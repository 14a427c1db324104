// Stand-in for the app-builder engine's sign-in helpers: the signed-in user and the request from the sign-in stand-in, users from its directory; members not run here throw UnsupportedOperationException.
package com.zoho.creator.authorization.util;

import com.zoho.creator.authorization.user.CreatorUser;

public class CreatorIAMUtil {
  public static String IAM_ORG_TYPE;
  public CreatorIAMUtil() { }
  /** Whether the screen name is taken, by a user's login name or by an organisation's workspace. */
  public static boolean checkIsScreenNamePresent(String screenName, Object a1, boolean a2, boolean a3) {
    return com.adventnet.appcreator.util.AppCreatorUtil.getZuidFromScreenName(screenName) != null;
  }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() {
    return com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
  }
  public static CreatorUser getCurrentUser() {
    Long zuid = com.adventnet.appcreator.util.CreatorIAMUtil.getCurrentZuid();
    return zuid == null ? null : getUserByZuid(zuid);
  }
  public static long getCurrentZuid() {
    return com.adventnet.appcreator.util.CreatorIAMUtil.getCurrentZuid();
  }
  public static CreatorUser getIAMUserObject(Long a0) { throw new UnsupportedOperationException(); }
  public static CreatorUser getUserByEmailId(String emailId) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByEmail(emailId);
    return user == null ? null : new CreatorUser(user);
  }
  public static CreatorUser getUserByZuid(long zuid) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByZuid(zuid);
    return user == null ? null : new CreatorUser(user);
  }
  /** The user's name in a workspace: his login name. */
  public static Object getUserName(CreatorUser user, Object a1) {
    return user.getLoginName();
  }
}
