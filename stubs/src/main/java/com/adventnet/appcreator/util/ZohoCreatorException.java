// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class ZohoCreatorException extends java.lang.RuntimeException {
  public ZohoCreatorException() { }
  public ZohoCreatorException(String a0) { super(a0); }
  public ZohoCreatorException(String a0, Throwable a1) { super(a0, a1); }
  public ZohoCreatorException(Throwable a0) { super(a0); }
}
