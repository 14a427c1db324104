// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.client.api;

public class ZohoCreatorClient {
  public ZohoCreatorClient() { }
  public String addRecord(String a0, String a1, java.util.HashMap a2) { throw new UnsupportedOperationException(); }
  public String getAuthtoken() { throw new UnsupportedOperationException(); }
  public void setMethod(String a0) { throw new UnsupportedOperationException(); }
  public String updateRecord(String a0, String a1, String a2, java.util.HashMap a3) { throw new UnsupportedOperationException(); }
  public java.util.List viewRecord(String a0, String a1, String a2, int a3, int a4) { throw new UnsupportedOperationException(); }
  public java.util.List viewRecord(String a0, String a1, int a2, int a3) { throw new UnsupportedOperationException(); }
}
