// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.functionbean;

public class SharedWorkspacesFnBean {
  public SharedWorkspacesFnBean() { }
  public static com.zoho.creator.authz.functionbean.SharedWorkspacesFnBean getInstance() { throw new UnsupportedOperationException(); }
  public void insertUserWorkspace(Object a0, long a1) { throw new UnsupportedOperationException(); }
  public void removeInvitedUserWorkspace(Object a0, long a1) { throw new UnsupportedOperationException(); }
}
