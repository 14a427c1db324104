// Stand-in for the sign-in service: OAuth token constants.
package com.adventnet.iam;

public class OAuthToken {
  /** Whom a token is issued for: a user or an organisation. */
  public enum ZIDType { USER, ORG }
}
