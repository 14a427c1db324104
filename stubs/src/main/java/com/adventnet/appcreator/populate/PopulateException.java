// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.populate;

public class PopulateException extends java.lang.RuntimeException {
  public PopulateException() { }
  public PopulateException(String message) { super(message); }
  public PopulateException(String message, Throwable cause) { super(message, cause); }
  public PopulateException(Throwable cause) { super(cause); }
}
