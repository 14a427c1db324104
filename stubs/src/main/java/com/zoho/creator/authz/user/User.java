// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.user;

public class User {
  public User() { }
  public enum ActivityStatus {
    DELETED, ACTIVE;
    public Object getValue() { throw new UnsupportedOperationException(); }
  }
  public enum InvitationStatus {
    ACCEPTED, INVITED;
    public Object getIntStatus() { return ordinal() + 1; }
    public Object getValue() { throw new UnsupportedOperationException(); }
  }
  public static class getActivityStatus {
    public getActivityStatus() { }
  }
}
