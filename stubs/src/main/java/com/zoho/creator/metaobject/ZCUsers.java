// Stand-in for the app-builder engine's public user registry entry: a personal account (never an organisation).
package com.zoho.creator.metaobject;

public class ZCUsers {
  private final Long zuid;
  public ZCUsers(Long zuid) { this.zuid = zuid; }
  public boolean getIsOrg() { return false; }
  public Long getZuid() { return zuid; }
  public boolean isObjectValid() { return true; }
}
