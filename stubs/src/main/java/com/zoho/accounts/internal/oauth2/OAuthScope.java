// Stand-in for the sign-in service's OAuth scopes: the stand-in reads the scopes from its service registry each time and caches none.
package com.zoho.accounts.internal.oauth2;

public class OAuthScope {
  /** Makes newly added scopes seen: with no cache here, they are seen at once and there is nothing to drop. */
  public static void clearScopeCache() {
  }
}
