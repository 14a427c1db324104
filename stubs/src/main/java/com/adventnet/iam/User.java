// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class User {
  public User() { }
  public Object getFirstName() { throw new UnsupportedOperationException(); }
  public Object getLastName() { throw new UnsupportedOperationException(); }
  public String getPrimaryEmail() { throw new UnsupportedOperationException(); }
  public Long getZUID() { throw new UnsupportedOperationException(); }
  public String getZuid() { throw new UnsupportedOperationException(); }
}
