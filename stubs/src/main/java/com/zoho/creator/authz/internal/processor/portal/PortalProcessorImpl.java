// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.processor.portal;

public class PortalProcessorImpl implements com.zoho.creator.authz.processor.portal.PortalProcessor {
  public PortalProcessorImpl() { }
  public static com.zoho.creator.authz.internal.processor.portal.PortalProcessorImpl getInstance() { throw new UnsupportedOperationException(); }
}
