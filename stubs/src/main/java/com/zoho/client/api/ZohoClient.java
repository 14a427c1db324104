// Stand-in for the app builder's API clients: the client of an account's applications (see ZohoCreatorClient).
package com.zoho.client.api;

public class ZohoClient {
  public ZohoClient() { }
  public static Object getClient(int a0, String account, String authtoken) {
    return new ZohoCreatorClient(account, authtoken);
  }
}
