// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.applicationdetails;

public class ApplicationDetailsApi {
  public ApplicationDetailsApi() { }
  public ApplicationDetailsApi(Long a0) { }
  public void changeAppLinkName(String a0) { throw new UnsupportedOperationException(); }
  public void changeAppName(String a0) { throw new UnsupportedOperationException(); }
}
