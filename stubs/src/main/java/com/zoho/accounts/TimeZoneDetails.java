// Stand-in for the sign-in service: a time zone, by id, offset from GMT and name.
package com.zoho.accounts;

public class TimeZoneDetails {
  private final String id;
  private final int rawOffset;
  private final String displayName;

  TimeZoneDetails(String id, int rawOffset, String displayName) {
    this.id = id;
    this.rawOffset = rawOffset;
    this.displayName = displayName;
  }

  public String getId() { return id; }
  int getRawOffset() { return rawOffset; }
  public String getDisplayName() { return displayName; }
  /** The offset from GMT, e.g. "+05:30". */
  public String getGMTString() {
    int minutes = Math.abs(rawOffset) / 60000;
    return String.format("%s%02d:%02d", rawOffset < 0 ? "-" : "+", minutes / 60, minutes % 60);
  }
}
