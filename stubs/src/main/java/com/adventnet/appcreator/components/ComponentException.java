// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.components;

public class ComponentException extends java.lang.RuntimeException {
  public ComponentException() { }
  public ComponentException(String a0) { super(a0); }
  public ComponentException(String a0, Throwable a1) { super(a0, a1); }
  public ComponentException(Throwable a0) { super(a0); }
}
