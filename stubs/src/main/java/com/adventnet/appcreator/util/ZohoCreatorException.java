// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class ZohoCreatorException extends java.lang.RuntimeException {
  public ZohoCreatorException() { }
  public ZohoCreatorException(String message) { super(message); }
  public ZohoCreatorException(String message, Throwable cause) { super(message, cause); }
  public ZohoCreatorException(Throwable cause) { super(cause); }
}
