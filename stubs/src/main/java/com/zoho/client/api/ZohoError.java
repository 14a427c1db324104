// Stand-in for the app builder's API client's error.
package com.zoho.client.api;

public class ZohoError extends java.lang.RuntimeException {
  public ZohoError() { }
  public ZohoError(String message) { super(message); }
  public ZohoError(String message, Throwable cause) { super(message, cause); }
  public ZohoError(Throwable cause) { super(cause); }
  public String getErrorMessages() {
    return getMessage();
  }
}
