// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.alias;

public class CriteriaException extends java.lang.RuntimeException {
  public CriteriaException() { }
  public CriteriaException(String a0) { super(a0); }
  public CriteriaException(String a0, Throwable a1) { super(a0, a1); }
  public CriteriaException(Throwable a0) { super(a0); }
}
