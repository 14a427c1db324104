// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class IAMException extends java.lang.RuntimeException {
  public IAMException() { }
  public IAMException(String a0) { super(a0); }
  public IAMException(String a0, Throwable a1) { super(a0, a1); }
  public IAMException(Throwable a0) { super(a0); }
}
