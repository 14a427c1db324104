// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.alias;

public class CriteriaException extends java.lang.RuntimeException {
  public CriteriaException() { }
  public CriteriaException(String message) { super(message); }
  public CriteriaException(String message, Throwable cause) { super(message, cause); }
  public CriteriaException(Throwable cause) { super(cause); }
}
