// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.chain.liveupdate.util;

public class CommonUtil {
  public CommonUtil() { }
  public static com.zoho.creator.chain.context.BaseContext getBaseContextFromRequest(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
}
