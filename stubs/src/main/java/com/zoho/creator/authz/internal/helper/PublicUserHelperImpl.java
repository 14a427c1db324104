// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class PublicUserHelperImpl implements com.zoho.creator.authz.helper.PublicUserHelper {
  public PublicUserHelperImpl() { }
  public static com.zoho.creator.authz.internal.helper.PublicUserHelperImpl getInstance() { throw new UnsupportedOperationException(); }
}
