// Stand-in for the sign-in service: the current request, its ticket (header X-Ticket) and its user (set per thread, else the one the request headers name, else the one its API token signs in), plus the service's small helpers.
package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IAMUtil {
  /** The characters a login name may hold. */
  public static final Pattern USERNAME_VALID_CHARS = Pattern.compile("[A-Za-z0-9._-]+");
  /** How many entries one call of a listing API returns at most. */
  private static final int ITERATOR_THRESHOLD = 1000;
  private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<User>();
  /** The request attribute in which the sign-in filter notes the user that the request's API token signs in. */
  public static final String TOKEN_USER = "com.adventnet.iam.TOKEN_USER";

  /** How a request is signed in. */
  public enum TokenType { TICKET, OAUTHTOKEN }

  public IAMUtil() { }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() {
    return com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
  }
  public static String getCurrentTicket() {
    javax.servlet.http.HttpServletRequest request = getCurrentRequest();
    return request != null ? request.getHeader("X-Ticket") : null;
  }
  public static boolean isValidEmailId(String emailId) {
    return emailId != null && emailId.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }

  /** The user this thread acts as: the one set by setCurrentUser, else the signed-in user of the current request; null for none. */
  public static User getCurrentUser() {
    User user = CURRENT_USER.get();
    if (user == null) {
      HttpServletRequest request = getCurrentRequest();
      String zuid = request != null ? request.getHeader("X-ZUID") : null;
      if (zuid != null) {
        user = IAMDirectory.getUser(Long.valueOf(zuid));
      } else if (request != null && request.getAttribute(TOKEN_USER) != null) {
        user = IAMDirectory.getUser((Long) request.getAttribute(TOKEN_USER));
      }
    }
    return user;
  }

  /** Makes this thread act as the user; null goes back to the request's user. */
  public static void setCurrentUser(User user) {
    if (user == null) {
      CURRENT_USER.remove();
    } else {
      CURRENT_USER.set(user);
    }
  }

  /** OAUTHTOKEN for a request that carries an OAuth token, TICKET for one signed in otherwise; null without a signed-in user. */
  public static TokenType getCurrentTokenType() {
    HttpServletRequest request = getCurrentRequest();
    String authorization = request != null ? request.getHeader("Authorization") : null;
    if (authorization != null && authorization.startsWith("Zoho-oauthtoken ")) {
      return TokenType.OAUTHTOKEN;
    }
    return getCurrentUser() != null ? TokenType.TICKET : null;
  }

  /** The request's ticket (header X-Ticket). */
  public static String getTicket(HttpServletRequest request) {
    return request.getHeader("X-Ticket");
  }

  /** Drops the request's ticket from the ticket cache, so that its user is looked up again. */
  public static void clearTicketCache(HttpServletRequest request, Object serviceName) {
    TicketManager.clearCache(getTicket(request));
  }

  public static String GET_TOKENPAIR_COOKIE(HttpServletRequest request) {
    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if (com.zoho.accounts.AuthHeaderManager.TOKENPAIR_COOKIE.equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

  /**
   * Adds a cookie on the path /: with a domain when one is given, kept maxAge seconds (negative: for the session),
   * Secure, HttpOnly and SameSite=Strict as asked; an expiry time (epoch ms, -1 for none) overrides maxAge.
   */
  public static void addCookie(HttpServletResponse response, String name, String value, String domain, int maxAge, boolean secure, boolean httpOnly, boolean sameSiteStrict, long expiryTime) {
    long age = expiryTime >= 0 ? Math.max(0, (expiryTime - System.currentTimeMillis()) / 1000) : maxAge;
    StringBuilder cookie = new StringBuilder(name).append('=').append(value).append("; Path=/");
    if (domain != null) {
      cookie.append("; Domain=").append(domain);
    }
    if (age >= 0) {
      cookie.append("; Max-Age=").append(age);
    }
    if (secure) {
      cookie.append("; Secure");
    }
    if (httpOnly) {
      cookie.append("; HttpOnly");
    }
    if (sameSiteStrict) {
      cookie.append("; SameSite=Strict");
    }
    response.addHeader("Set-Cookie", cookie.toString());
  }

  /** The address the request came from: the first of X-Forwarded-For, else the peer's. */
  public static String getRemoteUserIPAddress(HttpServletRequest request) {
    String forwarded = request.getHeader("X-Forwarded-For");
    return forwarded != null && !forwarded.isEmpty() ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
  }

  /** The sign-in service's sign-out page, which sends the browser back to serviceUrl. */
  public static String getLogoutURL(String serviceName, String serviceUrl) {
    return IAMProxy.getIAMServerURL() + "/logout?servicename=" + URLEncoder.encode(serviceName, StandardCharsets.UTF_8)
        + "&serviceurl=" + URLEncoder.encode(serviceUrl, StandardCharsets.UTF_8);
  }

  public static int getIteratorThreshold() {
    return ITERATOR_THRESHOLD;
  }

  public static boolean isValidUserName(String loginName) {
    return loginName != null && USERNAME_VALID_CHARS.matcher(loginName).matches();
  }

  /** Whether the text is neither null nor blank. */
  public static boolean isValid(String value) {
    return value != null && !value.trim().isEmpty();
  }

  public static Long getLong(String value) {
    return value == null || value.isEmpty() ? null : Long.valueOf(value);
  }

  /** The bytes as lower-case hexadecimal text, two characters a byte. */
  public static String BASE16_ENCODE(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return out.toString();
  }

  /** The auth domains of the user's account, the default one first. */
  public static ArrayList<AccountsProto.Account.AuthDomain> getUserAuthDomainsInOrder(User user) {
    return new ArrayList<AccountsProto.Account.AuthDomain>(new AuthDomainAPI().getAllAuthDomains(user.getZaid()));
  }
}
