// Stand-in for the sign-in service: a country, by its ISO code and name.
package com.zoho.accounts;

public class CountryDetails {
  private final String iso2Code;
  private final String displayName;

  CountryDetails(String iso2Code, String displayName) {
    this.iso2Code = iso2Code;
    this.displayName = displayName;
  }

  public String getISO2CountryCode() { return iso2Code; }
  public String getDisplayName() { return displayName; }
}
