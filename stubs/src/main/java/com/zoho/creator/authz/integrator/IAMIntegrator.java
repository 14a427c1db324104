// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.integrator;

public interface IAMIntegrator {
  default com.adventnet.iam.AppAccount getIAMAppAccount(long a0) { throw new UnsupportedOperationException(); }
  static com.zoho.creator.authz.integrator.IAMIntegrator getInstance() { throw new UnsupportedOperationException(); }
  default com.zoho.creator.authz.iam.IAMServiceOrg getServiceOrg(long a0) { throw new UnsupportedOperationException(); }
}
