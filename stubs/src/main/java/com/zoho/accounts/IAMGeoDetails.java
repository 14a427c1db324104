// Stand-in for the sign-in service's geographic lists: countries, time zones and languages, named in a language, from the JDK's locale and time zone data.
package com.zoho.accounts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class IAMGeoDetails {
  /** The languages the sign-in service offers. */
  static final String[] LANGUAGES = {"en", "fr", "de", "es", "it", "pt", "nl", "sv", "da", "pl", "ru", "tr", "ja", "zh", "ko", "ar", "he", "hi", "th", "vi", "id"};

  private final Locale locale;

  private IAMGeoDetails(Locale locale) {
    this.locale = locale;
  }

  /** The lists named in the language (a language code, e.g. "en"). */
  public static IAMGeoDetails getInstance(String language) {
    return new IAMGeoDetails(Locale.forLanguageTag(language == null ? "en" : language.replace('_', '-')));
  }

  /** The countries, by name. */
  public List<CountryDetails> getCountryDetails() {
    List<CountryDetails> countries = new ArrayList<CountryDetails>();
    for (String code : Locale.getISOCountries()) {
      countries.add(new CountryDetails(code, new Locale("", code).getDisplayCountry(locale)));
    }
    countries.sort(Comparator.comparing(CountryDetails::getDisplayName));
    return countries;
  }

  /** The time zones, by their offset from GMT, then id. */
  public List<TimeZoneDetails> getTimeZoneDetails() {
    List<TimeZoneDetails> zones = new ArrayList<TimeZoneDetails>();
    for (String id : TimeZone.getAvailableIDs()) {
      if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
        TimeZone zone = TimeZone.getTimeZone(id);
        zones.add(new TimeZoneDetails(id, zone.getRawOffset(), zone.getDisplayName(false, TimeZone.LONG, locale)));
      }
    }
    zones.sort(Comparator.comparingInt(TimeZoneDetails::getRawOffset).thenComparing(TimeZoneDetails::getId));
    return zones;
  }

  /** The languages the service offers, each named in English and in itself. */
  public static List<LanguageDetails> getLanguageDetails() {
    List<LanguageDetails> languages = new ArrayList<LanguageDetails>();
    for (String code : LANGUAGES) {
      Locale language = new Locale(code);
      languages.add(new LanguageDetails(code, language.getDisplayLanguage(Locale.ENGLISH), language.getDisplayLanguage(language)));
    }
    return languages;
  }
}
