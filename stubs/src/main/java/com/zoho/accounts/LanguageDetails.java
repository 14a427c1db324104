// Stand-in for the sign-in service: a language, by code, English name and own name.
package com.zoho.accounts;

public class LanguageDetails {
  private final String languageCode;
  private final String displayName;
  private final String defaultDisplayName;

  LanguageDetails(String languageCode, String displayName, String defaultDisplayName) {
    this.languageCode = languageCode;
    this.displayName = displayName;
    this.defaultDisplayName = defaultDisplayName;
  }

  public String getLanguageCode() { return languageCode; }
  public String getDisplayName() { return displayName; }
  /** The language's name in itself. */
  public String getDefaultDisplayName() { return defaultDisplayName; }
}
