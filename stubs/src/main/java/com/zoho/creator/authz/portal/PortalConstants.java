// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.portal;

public class PortalConstants {
  public static String ROLE_PORTAL_USERS;
  public PortalConstants() { }
  public enum MANAGED_BY {
    ZOHO_DIRECTORY;
    public String getValue() { throw new UnsupportedOperationException(); }
  }
}
