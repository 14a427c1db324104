// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.objects;

public class CreatorRequest {
  public CreatorRequest() { }
  public CreatorRequest(String a0, String a1) { }
  public CreatorRequest(Object a0, String a1) { }
  /** Whether the request is made for an organization's space. */
  private boolean isOrg;
  public void setIsOrg(boolean org) { isOrg = org; }
}
