// Stand-in for the sign-in service: a member of a service organisation: the user, its role (0 member, 1 admin, 2 owner), whether it is active, and since when.
package com.adventnet.iam;

public class ServiceOrgMember {
  public static final int ROLE_MEMBER = 0;
  public static final int ROLE_ADMIN = 1;
  public static final int ROLE_OWNER = 2;

  private long zuid;
  private int userRole;
  private boolean active = true;
  private final long createdTime = System.currentTimeMillis();

  public ServiceOrgMember() { }

  public ServiceOrgMember(long zuid, int userRole) {
    this.zuid = zuid;
    this.userRole = userRole;
  }

  public long getZUID() { return zuid; }
  public int getUserRole() { return userRole; }
  void setUserRole(int userRole) { this.userRole = userRole; }
  public boolean isAdmin() { return userRole == ROLE_ADMIN || userRole == ROLE_OWNER; }
  public boolean isActive() { return active; }
  void setActive(boolean active) { this.active = active; }
  public long getCreatedTime() { return createdTime; }
}
