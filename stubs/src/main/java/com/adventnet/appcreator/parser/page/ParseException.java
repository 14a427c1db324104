// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.parser.page;

public class ParseException extends java.lang.RuntimeException {
  public ParseException() { }
  public ParseException(String a0) { super(a0); }
  public ParseException(String a0, Throwable a1) { super(a0, a1); }
  public ParseException(Throwable a0) { super(a0); }
}
