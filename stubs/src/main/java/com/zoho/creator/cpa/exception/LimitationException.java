// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.cpa.exception;

public class LimitationException extends java.lang.RuntimeException {
  public LimitationException() { }
  public LimitationException(String message) { super(message); }
  public LimitationException(String message, Throwable cause) { super(message, cause); }
  public LimitationException(Throwable cause) { super(cause); }
}
