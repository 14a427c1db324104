// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.cpa.exception;

public class LimitationException extends java.lang.RuntimeException {
  public LimitationException() { }
  public LimitationException(String a0) { super(a0); }
  public LimitationException(String a0, Throwable a1) { super(a0, a1); }
  public LimitationException(Throwable a0) { super(a0); }
}
