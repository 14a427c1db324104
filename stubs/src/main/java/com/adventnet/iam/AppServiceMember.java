// Stand-in for the sign-in service: a member's role in an application's service organisation (its number is the role's rank: 0 moderator, 1 normal, 2 admin).
package com.adventnet.iam;

public class AppServiceMember {
  public AppServiceMember() { }
  public enum UserRole {
    MODERATOR, NORMAL, ADMIN;
    public Object getRoleInt() { return ordinal(); }
  }
}
