package com.adventnet.zoho.db.common;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A ZDBRequest for work that no HTTP request carries: schedules, tasks, migrations. It runs as the
 * user it is made for; its parameters are those put in paramMap, its attributes live in a map, and
 * URLs are built from the server's configured URL.
 */
public class ZDBRequestInternalThreadImpl extends ZDBRequest {

   private final String fullName;
   private final String emailId;
   private final String action;
   private final long zuid;
   private Long zsoid;
   private final String domainName;
   private final Map<String, Object> attributes = new HashMap<String, Object>();

   public ZDBRequestInternalThreadImpl(String fullName, String emailId, String action, long zuid) {
      this(fullName, emailId, action, zuid, null, null);
   }

   public ZDBRequestInternalThreadImpl(String fullName, String emailId, String action, long zuid, long zsoid) {
      this(fullName, emailId, action, zuid, Long.valueOf(zsoid), null);
   }

   public ZDBRequestInternalThreadImpl(String fullName, String emailId, String action, long zuid, long zsoid, String domainName) {
      this(fullName, emailId, action, zuid, Long.valueOf(zsoid), domainName);
   }

   private ZDBRequestInternalThreadImpl(String fullName, String emailId, String action, long zuid, Long zsoid, String domainName) {
      this.fullName = fullName;
      this.emailId = emailId;
      this.action = action;
      this.zuid = zuid;
      this.zsoid = zsoid;
      this.domainName = domainName;
   }

   @Override
   protected String[] getOriginalParameterValues(String name) {
      return null;
   }

   @Override
   protected Map<String, String[]> getOriginalParameterMap() {
      return Collections.emptyMap();
   }

   @Override
   public Object getAttribute(String name) {
      return attributes.get(name);
   }

   @Override
   public void setAttribute(String name, Object value) {
      if (value == null) {
         attributes.remove(name);
      } else {
         attributes.put(name, value);
      }
   }

   @Override
   public void removeAttribute(String name) {
      attributes.remove(name);
   }

   @Override
   public long getZUID() {
      return zuid;
   }

   /** The service org given at creation, else the user's own (looked up once). */
   @Override
   public long getZSOID() {
      if (zsoid == null) {
         try {
            zsoid = ZDBServiceOrgAPI.getIfZsoIdExist(zuid, this);
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
      return zsoid;
   }

   @Override
   public String getEmailId() {
      return emailId;
   }

   @Override
   public String getFullName() {
      return fullName;
   }

   /** The account id of the user the request runs as; null for the system users (negative ZUIDs). */
   @Override
   public String getZAID() {
      if (zuid < 0) {
         return null;
      }
      try {
         User user = ZDBZIDUtil.getIamUser(zuid);
         return (user != null) ? user.getZaid() : null;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String getDomainName() {
      return (domainName != null) ? domainName : serverURL().getHost();
   }

   @Override
   public String getScheme() {
      return serverURL().getProtocol();
   }

   @Override
   public int getServerPort() {
      URL url = serverURL();
      return (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
   }

   @Override
   public String getHeader(String name) {
      return null;
   }

   @Override
   public String getRequestURI() {
      return "/" + action;
   }

   @Override
   public StringBuffer getRequestURL() {
      return new StringBuffer(getServerURL()).append(getRequestURI());
   }

   @Override
   public Locale getRequestLocale() {
      return Locale.getDefault();
   }

   @Override
   public String getZDBAction() {
      return action;
   }

   @Override
   public String getServerURL() {
      try {
         String url = APIFactoryProvider.getZRGeneralUtil().getServerURL();
         return (url != null && url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private URL serverURL() {
      try {
         return new URL(getServerURL());
      } catch (MalformedURLException e) {
         throw new IllegalStateException(e);
      }
   }
}
