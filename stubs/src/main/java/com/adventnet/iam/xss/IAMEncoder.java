// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam.xss;

public class IAMEncoder {
  public IAMEncoder() { }
  public static String encodeHTML(String a0) { throw new UnsupportedOperationException(); }
  public static String encodeURL(String a0) { throw new UnsupportedOperationException(); }
}
