// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.client.api;

public class ZohoClient {
  public ZohoClient() { }
  public static Object getClient(int a0, String a1, String a2) { throw new UnsupportedOperationException(); }
}
