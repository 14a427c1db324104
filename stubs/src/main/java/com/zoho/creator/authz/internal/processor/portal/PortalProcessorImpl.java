// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.processor.portal;

public class PortalProcessorImpl implements com.zoho.creator.authz.processor.portal.PortalProcessor {
  public PortalProcessorImpl() { }
  public Long createPortalForZOne(Long a0, Long a1, Long a2) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.processor.portal.PortalProcessorImpl getInstance() { throw new UnsupportedOperationException(); }
}
