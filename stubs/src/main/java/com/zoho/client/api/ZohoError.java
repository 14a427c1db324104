// Stand-in for the app builder's API client's error.
package com.zoho.client.api;

public class ZohoError extends java.lang.RuntimeException {
  public ZohoError() { }
  public ZohoError(String a0) { super(a0); }
  public ZohoError(String a0, Throwable a1) { super(a0, a1); }
  public ZohoError(Throwable a0) { super(a0); }
  public String getErrorMessages() {
    return getMessage();
  }
}
