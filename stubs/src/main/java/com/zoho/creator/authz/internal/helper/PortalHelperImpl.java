// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class PortalHelperImpl {
  public PortalHelperImpl() { }
  public Object checkIfZAIDAssociatedPortalAlreadyExists(String a0) { throw new UnsupportedOperationException(); }
  public Long getApplicationIdFromZaaid(long a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.helper.PortalHelperImpl getInstance() { throw new UnsupportedOperationException(); }
}
