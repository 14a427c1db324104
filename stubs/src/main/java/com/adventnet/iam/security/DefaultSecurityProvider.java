// Stand-in for the sign-in service's security provider: the default checks of a request against its URL rule; the trusted domains come from the setting iam.trusted.domains (comma-separated), the default upload limit from iam.upload.max.size (bytes, default 100 MB).
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.w3c.dom.Element;

public class DefaultSecurityProvider {

  /** A URL needs a signed-in user unless its rule makes it public. */
  public boolean isAuthenticationRequired(HttpServletRequest request, ActionRule rule) {
    return !rule.isPublicURL();
  }

  public ActionRule getActionRule(Element el) {
    return new ActionRule(el);
  }

  /** The largest upload (bytes) the rule allows: its largest file limit, else the default. */
  public long getMaximumUploadSize(HttpServletRequest request, ActionRule rule) {
    long max = -1;
    for (UploadFileRule fileRule : rule.getUploadFileRuleList()) {
      max = Math.max(max, fileRule.getMaxSizeInKB() * 1024);
    }
    return max > 0 ? max : Long.getLong("iam.upload.max.size", 100L * 1024 * 1024);
  }

  /** Whether the origin (a URL or a host) is the request's own host or a trusted domain, for the feature (see ZSecConstants.TRUSTED_FEATURES). */
  public boolean isTrusted(HttpServletRequest request, String origin, int type) {
    if (origin == null) {
      return false;
    }
    String host = origin.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("[:/].*$", "").toLowerCase();
    if (host.equalsIgnoreCase(request.getServerName())) {
      return true;
    }
    for (String domain : getTrustedDomainList(request.getServerName())) {
      if (host.equals(domain) || host.endsWith("." + domain)) {
        return true;
      }
    }
    return false;
  }

  /** The domains trusted by the host's pages. */
  public List<String> getTrustedDomainList(String host) {
    List<String> domains = new ArrayList<String>();
    for (String domain : System.getProperty("iam.trusted.domains", "").split(",")) {
      if (!domain.trim().isEmpty()) {
        domains.add(domain.trim().toLowerCase());
      }
    }
    return domains;
  }
}
