// Stand-in for the sign-in service: the current request and its ticket (header X-Ticket); members not run here throw UnsupportedOperationException.
package com.adventnet.iam;

public class IAMUtil {
  public IAMUtil() { }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() {
    return com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
  }
  public static String getCurrentTicket() {
    javax.servlet.http.HttpServletRequest request = getCurrentRequest();
    return request != null ? request.getHeader("X-Ticket") : null;
  }
  public static boolean isValidEmailId(String a0) {
    return a0 != null && a0.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }
}
