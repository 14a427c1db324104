// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.components;

public class ComponentException extends java.lang.RuntimeException {
  public ComponentException() { }
  public ComponentException(String message) { super(message); }
  public ComponentException(String message, Throwable cause) { super(message, cause); }
  public ComponentException(Throwable cause) { super(cause); }
}
