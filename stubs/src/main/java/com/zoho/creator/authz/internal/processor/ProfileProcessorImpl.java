// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.processor;

public class ProfileProcessorImpl implements com.zoho.creator.authz.processor.ProfileProcessor {
  public ProfileProcessorImpl() { }
  public java.util.List<com.zoho.creator.authz.processor.ProfileProcessor.ProfileBean> getAllUserProfilesOfApp(Object a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.processor.ProfileProcessorImpl getInstance() { throw new UnsupportedOperationException(); }
}
