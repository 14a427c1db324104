// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.parser;

public class AppCreatorParserException extends java.lang.RuntimeException {
  public AppCreatorParserException() { }
  public AppCreatorParserException(String message) { super(message); }
  public AppCreatorParserException(String message, Throwable cause) { super(message, cause); }
  public AppCreatorParserException(Throwable cause) { super(cause); }
}
