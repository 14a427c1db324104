// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.iam;

public class IAMHelperImpl implements com.zoho.creator.authz.iam.IAMHelper {
  public IAMHelperImpl() { }
  public static com.zoho.creator.authz.internal.iam.IAMHelperImpl getInstance() { throw new UnsupportedOperationException(); }
}
