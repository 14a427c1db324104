// Stand-in for the accounts service's client: reads a browser's token pair cookie.
package com.zoho.accounts;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class TokenPairManager {
  /** The auth headers of the request's token pair cookie; without the cookie an empty set when create is true, else null. */
  public static AuthHeaderManager initFromCookie(HttpServletRequest request, String zaid, boolean create) {
    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if (AuthHeaderManager.TOKENPAIR_COOKIE.equals(cookie.getName())) {
          return new AuthHeaderManager(cookie.getValue());
        }
      }
    }
    return create ? new AuthHeaderManager(null) : null;
  }
}
