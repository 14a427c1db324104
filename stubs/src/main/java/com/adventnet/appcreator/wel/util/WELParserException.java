// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.wel.util;

public class WELParserException extends java.lang.RuntimeException {
  public WELParserException() { }
  public WELParserException(String a0) { super(a0); }
  public WELParserException(String a0, Throwable a1) { super(a0, a1); }
  public WELParserException(Throwable a0) { super(a0); }
}
