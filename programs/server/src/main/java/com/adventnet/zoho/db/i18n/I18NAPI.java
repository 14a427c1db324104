package com.adventnet.zoho.db.i18n;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's messages in the user's language. They are read from the resource bundle
 * ApplicationResources (ApplicationResources_ja.properties … on the class path); a request keeps the
 * messages of its language for later calls.
 */
public class I18NAPI {

   public static final String defaultLocaleKey = "en";

   private static final String BUNDLE_NAME = "ApplicationResources";
   private static final String REQUEST_ATTRIBUTE = "__ZDB_I18NMAP";

   private static final Map<Locale, I18NMap> MAPS = new ConcurrentHashMap<Locale, I18NMap>();
   private static boolean initialized = false;

   /**
    * Loads the messages afresh. At start it always does; later (a reload) only when the devmode
    * system property is true, and it returns whether it loaded.
    */
   public static synchronized boolean initialize() {
      if (initialized && !Boolean.getBoolean("devmode")) {
         return false;
      }
      ResourceBundle.clearCache();
      MAPS.clear();
      initialized = true;
      return true;
   }

   private static I18NMap getMap(Locale locale) {
      I18NMap map = MAPS.get(locale);
      if (map == null) {
         ResourceBundle bundle;
         try {
            bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
         } catch (MissingResourceException e) {
            bundle = null;
         }
         map = new I18NMap(locale, bundle);
         MAPS.put(locale, map);
      }
      return map;
   }

   private static Locale toLocale(String lang, String country, String variant) {
      return new Locale(lang != null && lang.length() > 0 ? lang : defaultLocaleKey, country != null ? country : "", variant != null ? variant : "");
   }

   /** The messages in the request's language; the default language for a null request. */
   public static I18NMap get(ZDBRequest req) {
      if (req == null) {
         return getMap(toLocale(null, null, null));
      }
      I18NMap map = (I18NMap) req.getAttribute(REQUEST_ATTRIBUTE);
      if (map == null) {
         String[] localeInfo = getLocaleInfo(req, null);
         map = getMap(toLocale(localeInfo[0], localeInfo[1], null));
         req.setAttribute(REQUEST_ATTRIBUTE, map);
      }
      return map;
   }

   /** The messages of the given language, which the request (when given) keeps for later calls. */
   public static I18NMap get(ZDBRequest req, String lang, String country, String variant) {
      I18NMap map = getMap(toLocale(lang, country, variant));
      if (req != null) {
         req.setAttribute(REQUEST_ATTRIBUTE, map);
      }
      return map;
   }

   /** The messages in the given user's language, e.g. for a mail to that user. */
   public static I18NMap get(ZDBRequest req, User user) {
      if (user == null) {
         return get(req);
      }
      String[] localeInfo = getLocaleInfo(req, user);
      return getMap(toLocale(localeInfo[0], localeInfo[1], null));
   }

   public static String g(ZDBRequest req, String key, Object... args) {
      return get(req).f(key, args);
   }

   public static String getValForRequest(ZDBRequest req, String key, Object... args) {
      return get(req).f(key, args);
   }

   /**
    * The language and the upper-case country of the user (the signed-in one when none is given),
    * else of the request's locale; e.g. {"ja", "JP"}. The country is "" when unknown.
    */
   public static String[] getLocaleInfo(ZDBRequest req, User user) {
      if (user == null) {
         user = IAMUtil.getCurrentUser();
      }
      String lang = null;
      String country = null;
      if (user != null) {
         lang = user.getLanguage();
         country = user.getCountry();
      }
      if ((lang == null || lang.length() == 0) && req != null && req.getRequestLocale() != null) {
         Locale locale = req.getRequestLocale();
         lang = locale.getLanguage();
         country = (country == null || country.length() == 0) ? locale.getCountry() : country;
      }
      lang = (lang == null || lang.length() == 0) ? defaultLocaleKey : lang;
      country = (country == null) ? "" : country.toUpperCase();
      return new String[]{lang, country};
   }

   /** The locale as "lang_COUNTRY", or "lang" when the country is unknown. */
   public static String getLocaleInfoAsString(ZDBRequest req) {
      String[] localeInfo = getLocaleInfo(req, null);
      return localeInfo[1].length() > 0 ? localeInfo[0] + "_" + localeInfo[1] : localeInfo[0];
   }

   /** The script file that holds the client's messages in the request's language. */
   public static String getFileNameOfI18NKeysForJS(ZDBRequest req) {
      return "i18n/I18NKeys_" + getLocaleInfo(req, null)[0] + ".js";
   }
}
