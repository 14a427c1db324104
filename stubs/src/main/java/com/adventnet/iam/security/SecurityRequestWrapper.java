// Stand-in for the sign-in service's request wrapper: the request as the security filter hands it on, with its parsed user agent.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {
  public SecurityRequestWrapper(HttpServletRequest request) {
    super(request);
  }

  public UserAgent getUserAgent() {
    return new UserAgent(getHeader("User-Agent"));
  }

  /** The browser a User-Agent header names. */
  public static class UserAgent {
    private final String header;

    UserAgent(String header) {
      this.header = header == null ? "" : header;
    }

    /** Edge, Opera, Chrome, Firefox, Safari, Internet Explorer, else Unknown. */
    public String getBrowserName() {
      if (header.contains("Edg/") || header.contains("Edge/")) {
        return "Edge";
      }
      if (header.contains("OPR/") || header.contains("Opera")) {
        return "Opera";
      }
      if (header.contains("Chrome/") || header.contains("CriOS/")) {
        return "Chrome";
      }
      if (header.contains("Firefox/") || header.contains("FxiOS/")) {
        return "Firefox";
      }
      if (header.contains("Safari/")) {
        return "Safari";
      }
      if (header.contains("MSIE") || header.contains("Trident/")) {
        return "Internet Explorer";
      }
      return "Unknown";
    }
  }
}
