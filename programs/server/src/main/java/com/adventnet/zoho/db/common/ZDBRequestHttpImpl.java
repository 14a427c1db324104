package com.adventnet.zoho.db.common;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A ZDBRequest over a servlet request: its parameters and attributes are the servlet request's, and
 * the user is the one signed in for it.
 */
public class ZDBRequestHttpImpl extends ZDBRequest {

   public HttpServletRequest request;

   public ZDBRequestHttpImpl(HttpServletRequest request) {
      this(request, true);
   }

   /**
    * With setCharEncoding, parameters are read as UTF-8 unless the request names its encoding; the
    * filters pass false, as the body may not be read before the chain runs.
    */
   public ZDBRequestHttpImpl(HttpServletRequest request, boolean setCharEncoding) {
      this.request = request;
      if (setCharEncoding && request.getCharacterEncoding() == null) {
         try {
            request.setCharacterEncoding("UTF-8");
         } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
         }
      }
   }

   @Override
   protected String[] getOriginalParameterValues(String name) {
      return request.getParameterValues(name);
   }

   @Override
   protected Map<String, String[]> getOriginalParameterMap() {
      return request.getParameterMap();
   }

   @Override
   public Object getAttribute(String name) {
      return request.getAttribute(name);
   }

   @Override
   public void setAttribute(String name, Object value) {
      request.setAttribute(name, value);
   }

   @Override
   public void removeAttribute(String name) {
      request.removeAttribute(name);
   }

   private static User currentUser() {
      return IAMUtil.getCurrentUser();
   }

   /** The signed-in user's ZUID; -1 when no one is signed in. */
   @Override
   public long getZUID() {
      User user = currentUser();
      return (user != null) ? user.getZUID() : -1L;
   }

   /** The service org chosen for this request, else the user's own. */
   @Override
   public long getZSOID() {
      Object current = getAttribute("_Current_ServiceOrg");
      if (current != null) {
         return Long.parseLong(current.toString());
      }
      try {
         return ZDBServiceOrgAPI.getIfZsoIdExist(getZUID(), this);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String getEmailId() {
      User user = currentUser();
      return (user != null) ? user.getPrimaryEmail() : null;
   }

   @Override
   public String getFullName() {
      User user = currentUser();
      return (user != null) ? user.getFullName() : null;
   }

   @Override
   public String getZAID() {
      User user = currentUser();
      return (user != null) ? user.getZaid() : null;
   }

   @Override
   public String getDomainName() {
      return request.getServerName();
   }

   @Override
   public String getScheme() {
      return request.getScheme();
   }

   @Override
   public int getServerPort() {
      return request.getServerPort();
   }

   @Override
   public String getHeader(String name) {
      return request.getHeader(name);
   }

   @Override
   public String getRequestURI() {
      return request.getRequestURI();
   }

   @Override
   public StringBuffer getRequestURL() {
      return request.getRequestURL();
   }

   @Override
   public Locale getRequestLocale() {
      return request.getLocale();
   }

   @Override
   public String getZDBAction() {
      String action = getParameter("ZDBACTION");
      if (action == null) {
         String uri = request.getRequestURI();
         action = (uri == null) ? null : uri.substring(uri.lastIndexOf('/') + 1);
      }
      return action;
   }

   @Override
   public String getServerURL() {
      String scheme = request.getScheme();
      int port = request.getServerPort();
      boolean defaultPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
      return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
   }
}
