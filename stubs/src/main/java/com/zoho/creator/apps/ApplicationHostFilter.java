// Stand-in for the app builder's application host (/platform/apps/<canvas url>[/<page name>], where making a page app and customizing an application send the browser): plain, it serves the pages that the platform stored for the application with that canvas url in the request's space (APPLICATION_INFO, APPLICATION_PAGES, their files in the file store); without a page name the application's first page, its index page. Any other address goes on to the next filter.
package com.zoho.creator.apps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

public class ApplicationHostFilter implements javax.servlet.Filter {
  private javax.servlet.ServletContext context;

  public void init(javax.servlet.FilterConfig config) {
    context = config.getServletContext();
  }

  public void destroy() { }

  public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res, javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
    javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) req;
    String uri = java.net.URLDecoder.decode(request.getRequestURI().substring(request.getContextPath().length()), "UTF-8");
    String[] path = uri.length() > "/platform/apps/".length() ? uri.substring("/platform/apps/".length()).split("/", 2) : new String[] {""};
    try {
      Persistence pers = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence();
      Row app = pers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), path[0], 0)).getRow("APPLICATION_INFO");
      Criteria pages = app == null ? null : new Criteria(new Column("APPLICATION_PAGES", "APP_ID"), app.get("APP_ID"), 0);
      if (pages != null && path.length > 1 && !path[1].isEmpty()) {
        pages = pages.and(new Criteria(new Column("APPLICATION_PAGES", "PAGE_NAME"), path[1], 0));
      }
      Row page = null;
      for (java.util.Iterator<Row> it = pages == null ? java.util.Collections.emptyIterator() : pers.get("APPLICATION_PAGES", pages).getRows("APPLICATION_PAGES"); it.hasNext(); ) {
        Row next = it.next();
        page = page == null || next.getLong("PAGE_ID") < page.getLong("PAGE_ID") ? next : page;
      }
      if (page == null) {
        chain.doFilter(req, res);
        return;
      }
      String name = (String) page.get("PAGE_NAME");
      res.setContentType((context.getMimeType(name) != null ? context.getMimeType(name) : "text/html") + ";charset=UTF-8");
      try (java.io.InputStream in = com.zoho.creator.file.CreatorFileAPI.getInstance().getFile((String) page.get("FILEPATH"))) {
        in.transferTo(res.getOutputStream());
      }
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new javax.servlet.ServletException(e);
    }
  }
}
