// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.user;

public class CreatorUser {
  public CreatorUser() { }
  public String getCountry() { throw new UnsupportedOperationException(); }
  public String getDisplayName() { throw new UnsupportedOperationException(); }
  public String getFirstName() { throw new UnsupportedOperationException(); }
  public String getGender() { throw new UnsupportedOperationException(); }
  public String getLanguage() { throw new UnsupportedOperationException(); }
  public String getLastName() { throw new UnsupportedOperationException(); }
  public String getLoginName() { throw new UnsupportedOperationException(); }
  public String getPrimaryEmail() { throw new UnsupportedOperationException(); }
  public Long getRegisteredTime() { throw new UnsupportedOperationException(); }
  public String getSkypeId() { throw new UnsupportedOperationException(); }
  public String getTimezone() { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.user.CreatorUser getUser(com.adventnet.iam.User a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.user.CreatorUser getUserByEmail(String a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.user.CreatorUser getUserByZuid(long a0) { throw new UnsupportedOperationException(); }
  public static java.util.List<com.adventnet.appcreator.user.CreatorUser> getUsers(String[] a0) { throw new UnsupportedOperationException(); }
  public Long getZUID() { throw new UnsupportedOperationException(); }
  public void setCountry(String a0) { throw new UnsupportedOperationException(); }
}
