// Stand-in for the app-builder engine's user: plain, the signed-in user named by the sign-in stand-in's request headers; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.user;

public class CreatorUser {
  private final Long zuid;
  private final String loginName;
  private final String email;
  private String country;

  public CreatorUser(Long zuid, String loginName, String email) {
    this.zuid = zuid;
    this.loginName = loginName;
    this.email = email;
  }

  public Long getZUID() { return zuid; }
  public String getLoginName() { return loginName; }
  public String getDisplayName() { return loginName; }
  public String getPrimaryEmail() { return email; }
  public String getCountry() { return country; }
  public void setCountry(String country) { this.country = country; }
  public String getFirstName() { return loginName; }
  public String getLastName() { return null; }
  public String getGender() { return null; }
  public String getLanguage() { return null; }
  public String getSkypeId() { return null; }
  public String getTimezone() { return null; }
  public Long getRegisteredTime() { return null; }
  public static com.adventnet.appcreator.user.CreatorUser getUser(com.adventnet.iam.User a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.user.CreatorUser getUserByEmail(String a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.user.CreatorUser getUserByZuid(long a0) { throw new UnsupportedOperationException(); }
  public static java.util.List<com.adventnet.appcreator.user.CreatorUser> getUsers(String[] a0) { throw new UnsupportedOperationException(); }
}
