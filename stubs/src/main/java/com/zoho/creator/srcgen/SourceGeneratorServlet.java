// Stand-in for the app builder's source generator (a host of its own, at the setting CREATOR_HOST): plain, it answers from the request alone; getTabs.jsp names one tab, the application's link name (applink), and generateJSONPage.jsp a page that shows the tab (tabname) of the application (zsurl).
package com.zoho.creator.srcgen;

public class SourceGeneratorServlet extends javax.servlet.http.HttpServlet {
  @Override
  protected void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) throws java.io.IOException {
    res.setContentType("text/plain;charset=UTF-8");
    if (req.getRequestURI().endsWith("/getTabs.jsp")) {
      res.getWriter().println(req.getParameter("applink"));
    } else {
      res.getWriter().print("<div class=\"tab\" data-app=\"" + escape(req.getParameter("zsurl")) + "\">" + escape(req.getParameter("tabname")) + "</div>");
    }
  }

  private static String escape(String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
