// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.parser;

public class AppCreatorParserException extends java.lang.RuntimeException {
  public AppCreatorParserException() { }
  public AppCreatorParserException(String a0) { super(a0); }
  public AppCreatorParserException(String a0, Throwable a1) { super(a0, a1); }
  public AppCreatorParserException(Throwable a0) { super(a0); }
}
