// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.wel.util;

public class WELParserException extends java.lang.RuntimeException {
  public WELParserException() { }
  public WELParserException(String message) { super(message); }
  public WELParserException(String message, Throwable cause) { super(message, cause); }
  public WELParserException(Throwable cause) { super(cause); }
}
