// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class AppAccount {
  public AppAccount() { }
  public void addMember(long a0) { throw new UnsupportedOperationException(); }
}
