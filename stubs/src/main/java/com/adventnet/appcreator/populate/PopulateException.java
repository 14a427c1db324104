// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.populate;

public class PopulateException extends java.lang.RuntimeException {
  public PopulateException() { }
  public PopulateException(String a0) { super(a0); }
  public PopulateException(String a0, Throwable a1) { super(a0, a1); }
  public PopulateException(Throwable a0) { super(a0); }
}
