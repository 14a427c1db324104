// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.account.deletion.handler;

public class ADUsersHandler {
  public ADUsersHandler() { }
  public void delete(Long a0, String a1, Boolean a2) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authorization.account.deletion.handler.ADUsersHandler getInstance(Long a0, Boolean a1) { throw new UnsupportedOperationException(); }
}
