// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.parser.page;

public class TokenMgrError extends java.lang.RuntimeException {
  public TokenMgrError() { }
  public TokenMgrError(String message) { super(message); }
  public TokenMgrError(String message, Throwable cause) { super(message, cause); }
  public TokenMgrError(Throwable cause) { super(cause); }
}
