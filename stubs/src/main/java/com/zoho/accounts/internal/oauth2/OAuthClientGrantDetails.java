// Stand-in for the sign-in service: a client that a user let act for it.
package com.zoho.accounts.internal.oauth2;

public class OAuthClientGrantDetails {
  private final String clientId;
  private final String clientName;

  OAuthClientGrantDetails(String clientId, String clientName) {
    this.clientId = clientId;
    this.clientName = clientName;
  }

  public String getClientID() { return clientId; }
  public String getClientName() { return clientName; }
}
