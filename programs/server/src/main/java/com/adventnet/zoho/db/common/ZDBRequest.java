package com.adventnet.zoho.db.common;

import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One request as the server's code sees it: its parameters, attributes and the user it runs for.
 * ZDBRequestHttpImpl serves a servlet request, ZDBRequestInternalThreadImpl a task or an internal
 * thread. Values put in paramMap take precedence over the parameters the request came with; a value
 * there is a String or a String[].
 */
public abstract class ZDBRequest implements ZDBCommonErrorCodes {

   public Map paramMap = new HashMap();

   /** The parameter as the request came with it, without the values of paramMap. */
   protected abstract String[] getOriginalParameterValues(String name);

   /** The names and values of the parameters the request came with. */
   protected abstract Map<String, String[]> getOriginalParameterMap();

   public abstract Object getAttribute(String name);

   public abstract void setAttribute(String name, Object value);

   public abstract void removeAttribute(String name);

   public abstract long getZUID();

   public abstract long getZSOID();

   public abstract String getEmailId();

   public abstract String getFullName();

   public abstract String getZAID();

   public abstract String getDomainName();

   public abstract String getScheme();

   public abstract int getServerPort();

   public abstract String getHeader(String name);

   public abstract String getRequestURI();

   public abstract StringBuffer getRequestURL();

   public abstract Locale getRequestLocale();

   /** The action this request performs: the ZDBACTION parameter, else the last part of its URI. */
   public abstract String getZDBAction();

   /** Scheme, host and (when not the scheme's default) port of the server, e.g. https://host:8443. */
   public abstract String getServerURL();

   public String getParameter(String name) {
      String[] values = getParameterValues(name);
      return (values == null || values.length == 0) ? null : values[0];
   }

   public String[] getParameterValues(String name) {
      if (paramMap.containsKey(name)) {
         return toArray(paramMap.get(name));
      }
      return getOriginalParameterValues(name);
   }

   public Map getParameterMap() {
      Map<String, String[]> map = new LinkedHashMap<String, String[]>(getOriginalParameterMap());
      for (Object key : paramMap.keySet()) {
         map.put(String.valueOf(key), toArray(paramMap.get(key)));
      }
      return map;
   }

   public void setParameterMap(Map map) {
      paramMap = (map != null) ? map : new HashMap();
   }

   private static String[] toArray(Object value) {
      if (value == null || value instanceof String[]) {
         return (String[]) value;
      }
      return new String[]{value.toString()};
   }

   /** The parameter, or null when it is absent or blank. */
   public String getParam(String name) {
      String value = getParameter(name);
      return (value == null || value.trim().length() == 0) ? null : value;
   }

   public String getParam(String name, String defaultValue) {
      String value = getParam(name);
      return (value == null) ? defaultValue : value;
   }

   public String getRequiredParam(String name) throws ZDBException {
      String value = getParam(name);
      if (value == null) {
         throw new ZDBException(MISSING_PARAM, new Object[]{name}, null);
      }
      return value;
   }

   public String getRequiredParam(String name, int maxLength) throws ZDBException {
      return checkLength(name, getRequiredParam(name), maxLength);
   }

   /** The parameter, which must be one of the allowed values. */
   public String getRequiredParam(String name, String[] allowedValues) throws ZDBException {
      String value = getRequiredParam(name);
      for (String allowed : allowedValues) {
         if (allowed.equals(value)) {
            return value;
         }
      }
      throw new ZDBException(INVALID_PARAM_VALUE, new Object[]{name, value}, null);
   }

   public String getOptionalParameter(String name, int maxLength) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? null : checkLength(name, value, maxLength);
   }

   private static String checkLength(String name, String value, int maxLength) throws ZDBException {
      if (value.length() > maxLength) {
         throw new ZDBException(PARAM_LENGTH_EXCEEDED, new Object[]{name, maxLength}, null);
      }
      return value;
   }

   public String[] getRequiredParamValues(String name) throws ZDBException {
      String[] values = getParameterValues(name);
      if (values == null || values.length == 0) {
         throw new ZDBException(MISSING_PARAM, new Object[]{name}, null);
      }
      return values;
   }

   public long getRequiredLongParam(String name) throws ZDBException {
      return parseLong(name, getRequiredParam(name));
   }

   public Integer getRequiredIntParam(String name) throws ZDBException {
      return parseInt(name, getRequiredParam(name));
   }

   public float getRequiredFloatParam(String name) throws ZDBException {
      String value = getRequiredParam(name);
      try {
         return Float.parseFloat(value.trim());
      } catch (NumberFormatException e) {
         throw new ZDBException(INVALID_PARAM_VALUE, new Object[]{name, value}, e);
      }
   }

   public Boolean getRequiredBooleanParam(String name) throws ZDBException {
      return parseBoolean(name, getRequiredParam(name));
   }

   public Long[] getRequiredLongParamValues(String name) throws ZDBException {
      String[] values = getRequiredParamValues(name);
      Long[] result = new Long[values.length];
      for (int i = 0; i < values.length; i++) {
         result[i] = parseLong(name, values[i]);
      }
      return result;
   }

   /** The parameter split at the separator into ids, e.g. "1,2,3"; null when it is absent. */
   public Long[] parseAndGetParamAsLongArray(String name, String separator) throws ZDBException {
      String value = getParam(name);
      if (value == null) {
         return null;
      }
      String[] parts = value.split(java.util.regex.Pattern.quote(separator));
      Long[] result = new Long[parts.length];
      for (int i = 0; i < parts.length; i++) {
         result[i] = parseLong(name, parts[i]);
      }
      return result;
   }

   public Long getOptionalLongParam(String name) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? null : parseLong(name, value);
   }

   public Integer getOptionalIntParam(String name) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? null : parseInt(name, value);
   }

   public Boolean getOptionalBooleanParam(String name) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? null : parseBoolean(name, value);
   }

   public long getLongParam(String name, long defaultValue) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? defaultValue : parseLong(name, value);
   }

   public Long getLongParam(String name, Long defaultValue) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? defaultValue : Long.valueOf(parseLong(name, value));
   }

   public Integer getIntParam(String name, int defaultValue) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? defaultValue : parseInt(name, value);
   }

   public Integer getIntParam(String name, Integer defaultValue) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? defaultValue : Integer.valueOf(parseInt(name, value));
   }

   public float getFloatParam(String name, float defaultValue) throws ZDBException {
      String value = getParam(name);
      if (value == null) {
         return defaultValue;
      }
      try {
         return Float.parseFloat(value.trim());
      } catch (NumberFormatException e) {
         throw new ZDBException(INVALID_PARAM_VALUE, new Object[]{name, value}, e);
      }
   }

   public Boolean getBooleanParam(String name, boolean defaultValue) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? defaultValue : parseBoolean(name, value);
   }

   public Boolean getBooleanParam(String name, Boolean defaultValue) throws ZDBException {
      String value = getParam(name);
      return (value == null) ? defaultValue : Boolean.valueOf(parseBoolean(name, value));
   }

   /** The parameter, or the default when it is absent; a value outside min..max is refused. */
   public int getValidIntParam(String name, int defaultValue, int min, int max) throws ZDBException {
      int value = getIntParam(name, defaultValue);
      if (value < min || value > max) {
         throw new ZDBException(PARAM_VALUE_OUT_OF_RANGE, new Object[]{name, value, min, max}, null);
      }
      return value;
   }

   private static long parseLong(String name, String value) throws ZDBException {
      try {
         return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
         throw new ZDBException(INVALID_PARAM_VALUE, new Object[]{name, value}, e);
      }
   }

   private static int parseInt(String name, String value) throws ZDBException {
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         throw new ZDBException(INVALID_PARAM_VALUE, new Object[]{name, value}, e);
      }
   }

   /** true/false in any case, or 1/0. */
   private static boolean parseBoolean(String name, String value) throws ZDBException {
      String v = value.trim();
      if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
         return true;
      }
      if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
         return false;
      }
      throw new ZDBException(INVALID_PARAM_VALUE, new Object[]{name, value}, null);
   }

   public ZDBDomainMap getDomainMap() throws Exception {
      return ZDBDomainAPI.getDomainMap(this);
   }

   /** The ZUID of the admin of this user's domain; the installation's admin when none is mapped. */
   public Long getAdminZuId() throws Exception {
      Long adminZuId = ZDBDomainAPI.getAdminZUIDFromZAID(getZAID());
      return (adminZuId != null) ? adminZuId : Long.valueOf(com.adventnet.zoho.db.onpremise.server.util.ZROPUtil.getAdminUserId());
   }

   /** The path under which the reports screens are served, "" at the root (see ZRContextPathHandler). */
   public String getReportsContextName() {
      Object name = getAttribute(ZRContextPathHandler.REPORTS_CONTEXT_NAME);
      return (name != null) ? name.toString() : "";
   }

   /** Whether the request comes from the mobile apps, which name themselves "MobileApp" in the User-Agent. */
   public boolean fromApp() {
      String agent = getHeader("User-Agent");
      return agent != null && agent.contains("MobileApp");
   }

   public boolean fromIPadApp() {
      String agent = getHeader("User-Agent");
      return fromApp() && agent.contains("iPad");
   }

   /** The text for an i18n key in this request's language. */
   public String g(String key, Object... args) {
      return I18NAPI.getValForRequest(this, key, args);
   }

   /** A request for an internal job that runs as the given user. */
   public static ZDBRequest getDummyRequest(String fullName, String emailId, String action, long zuid) {
      return new ZDBRequestInternalThreadImpl(fullName, emailId, action, zuid);
   }
}
