// Stand-in for the maker's app-builder engine: makes an organisation's workspace: its registry row marked made (version 6), its admin's registry row pointing at it, the admin as the space's first user (role 1) and his membership.
package com.zoho.creator.authorization.signup;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;

public class WorkspaceProcessor {
  private final WorkspaceContext context;
  public WorkspaceProcessor() { this(new WorkspaceContext()); }
  public WorkspaceProcessor(com.zoho.creator.authorization.signup.WorkspaceContext workspaceContext) { context = workspaceContext; }
  public void process() throws Exception {
    long space = Long.parseLong(context.getSpaceId());
    com.zoho.creator.authorization.user.CreatorUser admin = context.getIAMUser();
    Persistence registry = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence("Public");
    Row org = PublicUserMetaManagerBeanImpl.getZIDRow("ZID", space);
    org.set("SCREEN_NAME", context.getScreenName());
    org.set("IS_WORKSPACE_CREATED", true);
    org.set("VERSION", 6);
    org.set("ADMIN_ZUID", admin.getZuid());
    DataObject dobj = registry.constructDataObject();
    dobj.updateRow(org);
    Row user = PublicUserMetaManagerBeanImpl.getZIDRow("ZID", admin.getZuid());
    if (user == null) {
      user = new Row("ZIDDetails");
      user.set("ZID", admin.getZuid());
      user.set("TYPE", 0);
      user.set("SCREEN_NAME", admin.getLoginName());
      dobj.addRow(user);
    } else {
      dobj.updateRow(user);
    }
    user.set("SPACE_ID_CREATOR_USER_ID", org.get("CREATOR_USER_ID"));
    registry.update(dobj);
    Persistence store = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space);
    DataObject users = store.constructDataObject();
    Row first = new Row("MyUsers");
    first.set("ZUID", admin.getZuid());
    first.set("IAM_ZUID", admin.getZuid());
    first.set("USER_NAME", admin.getLoginName());
    first.set("EMAIL_ID", admin.getPrimaryEmail());
    first.set("ROLE", 1);
    first.set("STATUS", "Active");
    first.set("CONFIRMATION_STATUS", "ACCEPTED");
    first.set("MODIFIED_DATETIME", System.currentTimeMillis());
    users.addRow(first);
    store.add(users);
    com.adventnet.appcreator.util.SpaceUtil.insertDefaultWorkspace(admin.getZuid(), context.getScreenName());
  }
}
