// Stand-in for the accounts service's client: the auth headers (one auth token per account) that a browser holds in its token pair cookie, or that a request's Authorization header carries ("Zoho-tokenpair zaid:token|zaid:token"); deleted tokens are left out.
package com.zoho.accounts;

import com.zoho.resource.AuthHeader;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthHeaderManager {
  /** The cookie that holds a browser's token pairs. */
  public static final String TOKENPAIR_COOKIE = "IAM_TOKENPAIR";
  private static final String AUTHORIZATION_SCHEME = "Zoho-tokenpair ";

  private final Map<String, AuthHeader> headers = new LinkedHashMap<String, AuthHeader>();
  private String cookieDomain;

  AuthHeaderManager(String tokenPairs) {
    if (tokenPairs != null) {
      for (String pair : tokenPairs.split("\\|")) {
        int colon = pair.indexOf(':');
        if (colon > 0 && !Accounts.DELETED_AUTH_TOKENS.contains(pair.substring(colon + 1))) {
          headers.put(pair.substring(0, colon), new AuthHeader(pair.substring(colon + 1)));
        }
      }
    }
  }

  /** The auth header for the account; null when none is held. */
  public AuthHeader getAuthHeader(String zaid) {
    return headers.get(zaid);
  }

  /** Forgets the account's auth header; with deleteToken its token is deleted at the service too. */
  public void removeAuthHeaderByZaid(String zaid, boolean deleteToken) {
    AuthHeader header = headers.remove(zaid);
    if (deleteToken && header != null && header.getAuthtoken() != null) {
      Accounts.DELETED_AUTH_TOKENS.add(header.getAuthtoken());
    }
  }

  public void setCookieDomain(String cookieDomain) {
    this.cookieDomain = cookieDomain;
  }

  /** Writes the held headers to the token pair cookie; with none held the cookie is removed. */
  public void setCookie(HttpServletRequest request, HttpServletResponse response) {
    StringBuilder value = new StringBuilder();
    for (Map.Entry<String, AuthHeader> entry : headers.entrySet()) {
      value.append(value.length() > 0 ? "|" : "").append(entry.getKey()).append(':').append(entry.getValue().getAuthtoken());
    }
    javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(TOKENPAIR_COOKIE, value.toString());
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    cookie.setSecure(request.isSecure());
    if (cookieDomain != null) {
      cookie.setDomain(cookieDomain);
    }
    cookie.setMaxAge(headers.isEmpty() ? 0 : -1);
    response.addCookie(cookie);
  }

  /** The headers that the request's Authorization header carries; null when it carries none. */
  public static AuthHeaderManager initFromAuthorizationHeader(HttpServletRequest request) {
    String authorization = request.getHeader("Authorization");
    return authorization != null && authorization.startsWith(AUTHORIZATION_SCHEME) ? new AuthHeaderManager(authorization.substring(AUTHORIZATION_SCHEME.length())) : null;
  }

  /** Signs the browser out of the account: its header is forgotten and the cookie rewritten. */
  public static void removeAuthHeaderForAuthHeaderManager(HttpServletRequest request, HttpServletResponse response, AuthHeaderManager manager, String zaid) {
    if (manager != null) {
      manager.removeAuthHeaderByZaid(zaid, false);
      manager.setCookie(request, response);
    }
  }

  /** Deletes the header's auth token at the service; it stops being the thread's header. */
  public static void clearAuthToken(AuthHeader header) {
    if (header != null) {
      if (header.getAuthtoken() != null) {
        Accounts.DELETED_AUTH_TOKENS.add(header.getAuthtoken());
      }
      if (header == AuthHeader.getCurrentAuthHeader()) {
        AuthHeader.setCurrentAuthHeader(null);
      }
    }
  }
}
