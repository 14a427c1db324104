// Stand-in for the app-builder engine's user: a user of the sign-in directory (com.adventnet.appcreator.user.CreatorUser); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authorization.user;

public class CreatorUser {
  private final com.adventnet.appcreator.user.CreatorUser user;
  public CreatorUser() { this(null); }
  public CreatorUser(com.adventnet.appcreator.user.CreatorUser user) { this.user = user; }
  public String getDisplayName() { return user.getDisplayName(); }
  public String getFirstName() { return user.getFirstName(); }
  public static com.zoho.creator.authorization.user.CreatorUser getIAMInstance(Object a0) { throw new UnsupportedOperationException(); }
  public String getLastName() { return user.getLastName(); }
  public String getPrimaryEmail() { return user.getPrimaryEmail(); }
  public Long getZoid() { throw new UnsupportedOperationException(); }
  public Long getZuid() { return user.getZUID(); }
  /** The user's login name (his screen name). */
  public String getLoginName() { return user.getLoginName(); }
  @Override
  public String toString() { return String.valueOf(user.getZUID()); }
}
