// Stand-in for the app-builder engine's space filter: plain, the space of a request is the one its parameter sharedBy names (a space id or its screen name), else the signed-in user's own; it is handed on in the request attributes sharedBy (the id) and sharedByDisp (the screen name).
package com.adventnet.appcreator.util;

public class SpaceFilter implements javax.servlet.Filter {
  public SpaceFilter() { }
  public void init(javax.servlet.FilterConfig config) { }
  public void destroy() { }
  public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res, javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
    javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) req;
    String named = request.getParameter("sharedBy");
    Long spaceId = named == null ? null : named.matches("\\d+") ? Long.valueOf(named) : AppCreatorUtil.getZuidFromScreenName(named);
    if (named == null && AppCreatorUtil.getLoginUserZuid(request) != null) {
      spaceId = SpaceUtil.getDefaultWorkspace(AppCreatorUtil.getLoginUserZuid(request));
    }
    if (spaceId != null) {
      request.setAttribute("sharedBy", String.valueOf(spaceId));
      request.setAttribute("sharedByDisp", SpaceUtil.getScreenNameFromZid(spaceId));
    }
    chain.doFilter(req, res);
  }
  public static class c6SignupUrls {
    public c6SignupUrls() { }
    public static boolean contains(String a0) { throw new UnsupportedOperationException(); }
  }
}
