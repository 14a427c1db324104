// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.processor;

public interface ProfileProcessor {
  default java.util.List<com.zoho.creator.authz.processor.ProfileProcessor.ProfileBean> getAllUserProfilesOfApp(Object a0) { throw new UnsupportedOperationException(); }
  public static class ProfileBean {
    public ProfileBean() { }
    public String getName() { throw new UnsupportedOperationException(); }
    public Long getProfileId() { throw new UnsupportedOperationException(); }
  }
}
