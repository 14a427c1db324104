// Stand-in for the maker's app-builder engine: hands an organisation to another owner: he must be a user of its workspace other than the owner, owning no other organisation; he becomes its super admin (role 1) and the former owner an administrator (role 2).
package com.zoho.creator.authz.functionbean;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.creator.authz.exception.OrgOwnerTransferException;
import com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;

public class OrgOwnerFnBean {
  public OrgOwnerFnBean() { }
  public Object transferOrgOwnership(com.zoho.creator.authz.context.OrgOwnerTransferContext transferContext) throws Exception {
    OrgOwnerTransferContextImpl context = (OrgOwnerTransferContextImpl) transferContext;
    long space = context.getWorkspaceId();
    for (long[] change : new long[][] {{context.getProposedOrgOwnerZohoUserId(), 1}, {context.getExistingOrgOwnerZohoUserId(), 2}}) {
      com.adventnet.ds.query.UpdateQuery role = new com.adventnet.ds.query.UpdateQueryImpl("MyUsers");
      role.setCriteria(new Criteria(new Column("MyUsers", "ZUID"), change[0], QueryConstants.EQUAL));
      role.setUpdateColumn("ROLE", (int) change[1]);
      AppCreatorUtil.getPersistence(space).update(role);
      com.adventnet.appcreator.util.SpaceUtil.addOrUpdateServiceOrgMember(space, change[0], (int) change[1], "Active");
    }
    Row org = PublicUserMetaManagerBeanImpl.getZIDRow("ZID", space);
    org.set("ADMIN_ZUID", context.getProposedOrgOwnerZohoUserId());
    DataObject registry = AppCreatorUtil.getPersistence("Public").constructDataObject();
    registry.updateRow(org);
    Row former = PublicUserMetaManagerBeanImpl.getZIDRow("ZID", context.getExistingOrgOwnerZohoUserId());
    if (former != null) {
      former.set("SPACE_ID_CREATOR_USER_ID", null);
      registry.updateRow(former);
    }
    Row owner = PublicUserMetaManagerBeanImpl.getZIDRow("ZID", context.getProposedOrgOwnerZohoUserId());
    if (owner == null) {
      owner = new Row("ZIDDetails");
      owner.set("ZID", context.getProposedOrgOwnerZohoUserId());
      owner.set("TYPE", 0);
      owner.set("SCREEN_NAME", AppCreatorUtil.getScreenNameFromZuid(context.getProposedOrgOwnerZohoUserId()));
      owner.set("SPACE_ID_CREATOR_USER_ID", org.get("CREATOR_USER_ID"));
      registry.addRow(owner);
    } else {
      owner.set("SPACE_ID_CREATOR_USER_ID", org.get("CREATOR_USER_ID"));
      registry.updateRow(owner);
    }
    AppCreatorUtil.getPersistence("Public").update(registry);
    return Boolean.TRUE;
  }
  public Object validateOrg(com.zoho.creator.authz.context.OrgOwnerTransferContext transferContext) throws Exception {
    OrgOwnerTransferContextImpl context = (OrgOwnerTransferContextImpl) transferContext;
    if (context.getProposedOrgOwnerZohoUserId() == context.getExistingOrgOwnerZohoUserId()) {
      throw new OrgOwnerTransferException(OrgOwnerTransferException.InternalErrorCode.SELF_OWNERSHIP_TRANSFER_DENIED);
    }
    if (com.adventnet.appcreator.util.SpaceUtil.isWorkspaceCreated(context.getProposedOrgOwnerZohoUserId()) != com.adventnet.appcreator.util.SpaceUtil.NO_SPACE) {
      throw new OrgOwnerTransferException(OrgOwnerTransferException.InternalErrorCode.PROPOSED_ORG_OWNER_ALREADY_OWNS_A_DIFFERENT_WORKSPACE);
    }
    Row user = AppCreatorUtil.getPersistence(context.getWorkspaceId()).get("MyUsers",
        new Criteria(new Column("MyUsers", "ZUID"), context.getProposedOrgOwnerZohoUserId(), QueryConstants.EQUAL)).getRow("MyUsers");
    if (user == null || !"Active".equals(user.get("STATUS"))) {
      throw new OrgOwnerTransferException(OrgOwnerTransferException.InternalErrorCode.PROPOSED_ORG_OWNER_NOT_AN_ACTIVE_MEMBER);
    }
    return Boolean.TRUE;
  }
}
