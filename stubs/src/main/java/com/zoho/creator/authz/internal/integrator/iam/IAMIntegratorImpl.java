// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.integrator.iam;

public class IAMIntegratorImpl implements com.zoho.creator.authz.integrator.IAMIntegrator {
  public IAMIntegratorImpl() { }
  public com.adventnet.iam.AppAccount getIAMAppAccount(long a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.integrator.iam.IAMIntegratorImpl getInstance() { throw new UnsupportedOperationException(); }
}
