// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.user;

public class CreatorUser {
  public CreatorUser() { }
  public String getDisplayName() { throw new UnsupportedOperationException(); }
  public String getFirstName() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authorization.user.CreatorUser getIAMInstance(Object a0) { throw new UnsupportedOperationException(); }
  public String getLastName() { throw new UnsupportedOperationException(); }
  public String getPrimaryEmail() { throw new UnsupportedOperationException(); }
  public Long getZoid() { throw new UnsupportedOperationException(); }
  public Long getZuid() { throw new UnsupportedOperationException(); }
}
