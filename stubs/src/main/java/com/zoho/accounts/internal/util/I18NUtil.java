// Stand-in for the sign-in service's language helpers: the current request's locale and the languages the service offers.
package com.zoho.accounts.internal.util;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.LanguageDetails;
import com.zoho.accounts.IAMGeoDetails;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

public class I18NUtil {
  /** The current request's locale; the JVM's outside a request. */
  public static Locale getLocale() {
    HttpServletRequest request = IAMUtil.getCurrentRequest();
    return request != null ? request.getLocale() : Locale.getDefault();
  }

  /** The offered language of the locale (e.g. "fr_FR" gives "fr"); "en" when it is not offered. */
  public static String getAccountsI18NSupportedLanguage(String locale) {
    String language = locale == null ? "" : locale.split("[_-]")[0].toLowerCase();
    for (LanguageDetails offered : IAMGeoDetails.getLanguageDetails()) {
      if (offered.getLanguageCode().equals(language)) {
        return language;
      }
    }
    return "en";
  }
}
