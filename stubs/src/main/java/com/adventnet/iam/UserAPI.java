// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class UserAPI {
  public UserAPI() { }
  public void changeLocale(long a0, String a1, String a2, String a3) { throw new UnsupportedOperationException(); }
  public void changeProfile(long a0, Object a1, Object a2, String a3, Object a4, Object a5) { throw new UnsupportedOperationException(); }
}
