// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.parser.view;

public class ParseException extends java.lang.RuntimeException {
  public ParseException() { }
  public ParseException(String message) { super(message); }
  public ParseException(String message, Throwable cause) { super(message, cause); }
  public ParseException(Throwable cause) { super(cause); }
}
