// Stand-in for the sign-in service's request filter: plain, the signed-in user is whoever the request headers X-ZUID, X-User-Name and X-User-Email name (none: a public visitor); the request is held per thread for the sign-in calls.
package com.adventnet.iam.security;

import com.adventnet.appcreator.user.CreatorUser;
import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter {

  public void init(FilterConfig filterConfig) {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    SecurityUtil.CURRENT_REQUEST.set(request);
    if (request.getHeader("X-ZUID") != null) {
      CreatorUser.remember(Long.valueOf(request.getHeader("X-ZUID")), request.getHeader("X-User-Name"), request.getHeader("X-User-Email"));
    }
    try {
      chain.doFilter(req, res);
    } finally {
      SecurityUtil.CURRENT_REQUEST.remove();
    }
  }

  public void destroy() {
  }
}
