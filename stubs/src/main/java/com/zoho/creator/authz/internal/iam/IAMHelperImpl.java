// Stand-in for the maker's app-builder engine: users' details from the sign-in directory; members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.internal.iam;

public class IAMHelperImpl implements com.zoho.creator.authz.iam.IAMHelper {
  public IAMHelperImpl() { }
  public static com.zoho.creator.authz.internal.iam.IAMHelperImpl getInstance() {
    return new IAMHelperImpl();
  }
  @Override
  public String getEmail(Long zuid) {
    return com.adventnet.appcreator.util.AppCreatorUtil.getEmailFromZuid(zuid);
  }
}
