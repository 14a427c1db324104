// Stand-in for the app-builder engine's sign-in helpers: plain, the signed-in user comes from the request headers X-ZUID, X-User-Name, X-User-Email (see SecurityFilter).
package com.adventnet.appcreator.util;

public class CreatorIAMUtil {
  public CreatorIAMUtil() { }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() {
    return com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
  }
  public static com.adventnet.appcreator.user.CreatorUser getCurrentUser() {
    Long zuid = getCurrentZuid();
    if (zuid == null) {
      return null;
    }
    javax.servlet.http.HttpServletRequest request = getCurrentRequest();
    return new com.adventnet.appcreator.user.CreatorUser(zuid, request.getHeader("X-User-Name"), request.getHeader("X-User-Email"));
  }
  public static Long getCurrentZuid() {
    javax.servlet.http.HttpServletRequest request = getCurrentRequest();
    String zuid = request != null ? request.getHeader("X-ZUID") : null;
    return zuid != null ? Long.valueOf(zuid) : null;
  }
  public static String getIAMServerURL() {
    return com.adventnet.iam.IAMProxy.getIAMServerURL();
  }
}
