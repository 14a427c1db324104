// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.client.api;

public class ZohoError extends java.lang.RuntimeException {
  public ZohoError() { }
  public ZohoError(String a0) { super(a0); }
  public ZohoError(String a0, Throwable a1) { super(a0, a1); }
  public ZohoError(Throwable a0) { super(a0); }
  public String getErrorMessages() { throw new UnsupportedOperationException(); }
}
