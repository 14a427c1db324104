package com.adventnet.zoho.db.common;

/**
 * Notes on a request the path under which the reports screens are served: "/reports" when the
 * request came in under it, else "" (the root). ZDBRequest.getReportsContextName() reads it.
 */
public class ZRContextPathHandler {

   public static final String REPORTS_CONTEXT_NAME = "__ZR_REPORTS_CONTEXT_NAME";
   private static final String REPORTS_CONTEXT = "/reports";

   public static void setReportsContextName(ZDBRequest req) {
      String uri = req.getRequestURI();
      boolean underReports = uri != null && (uri.equals(REPORTS_CONTEXT) || uri.startsWith(REPORTS_CONTEXT + "/"));
      req.setAttribute(REPORTS_CONTEXT_NAME, underReports ? REPORTS_CONTEXT : "");
   }
}
