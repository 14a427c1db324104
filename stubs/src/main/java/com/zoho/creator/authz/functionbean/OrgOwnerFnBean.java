// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.functionbean;

public class OrgOwnerFnBean {
  public OrgOwnerFnBean() { }
  public Object transferOrgOwnership(com.zoho.creator.authz.context.OrgOwnerTransferContext a0) { throw new UnsupportedOperationException(); }
  public Object validateOrg(com.zoho.creator.authz.context.OrgOwnerTransferContext a0) { throw new UnsupportedOperationException(); }
}
