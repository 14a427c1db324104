// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class AppServiceMember {
  public AppServiceMember() { }
  public enum UserRole {
    MODERATOR, NORMAL, ADMIN;
    public Object getRoleInt() { throw new UnsupportedOperationException(); }
  }
}
