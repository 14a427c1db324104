// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class AuthAPI {
  public AuthAPI() { }
  public String generateISCTicket(String a0, Object a1, String a2, String a3, String a4) { throw new UnsupportedOperationException(); }
}
