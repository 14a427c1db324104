// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.parser.page;

public class TokenMgrError extends java.lang.RuntimeException {
  public TokenMgrError() { }
  public TokenMgrError(String a0) { super(a0); }
  public TokenMgrError(String a0, Throwable a1) { super(a0, a1); }
  public TokenMgrError(Throwable a0) { super(a0); }
}
