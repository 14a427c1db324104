// Stand-in for the maker's app-builder engine: shares the current space with users: an accepted user (by id) becomes an active user of the space and a member of its organisation; an invited one (by address) gets an invited user row and an invitation.
package com.zoho.creator.authz.userbeanexecutor;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.user.User;

public class AuthFnBeanManager {
  private final com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext context;
  public AuthFnBeanManager() { this(null); }
  public AuthFnBeanManager(com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext sharingContext) { context = sharingContext; }
  public void executeUserSharing() throws Exception {
    Long space = AppCreatorUtil.getCurrentSpace();
    Persistence store = AppCreatorUtil.getPersistence(space);
    for (User each : context.getUsers()) {
      OrgUser user = (OrgUser) each;
      boolean accepted = user.getInvitationStatus() == User.InvitationStatus.ACCEPTED;
      DataObject dobj = store.get("MyUsers", accepted ? new Criteria(new Column("MyUsers", "ZUID"), user.getZuid(), QueryConstants.EQUAL)
          : new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getEmail(), QueryConstants.EQUAL));
      Row row = dobj.getRow("MyUsers");
      if (row == null) {
        row = new Row("MyUsers");
        dobj.addRow(row);
      } else {
        dobj.updateRow(row);
      }
      row.set("EMAIL_ID", user.getEmail());
      row.set("ROLE", user.getRole());
      row.set("STATUS", "Active");
      row.set("CONFIRMATION_STATUS", user.getInvitationStatus().name());
      row.set("USER_CONFIRMATION_STATUS", user.getInvitationStatus().getIntStatus());
      row.set("MODIFIED_DATETIME", System.currentTimeMillis());
      if (accepted) {
        row.set("ZUID", user.getZuid());
        row.set("IAM_ZUID", user.getZuid());
        row.set("USER_NAME", AppCreatorUtil.getScreenNameFromZuid(user.getZuid()));
      } else {
        // An invited user has no zuid yet: 0, as the engine's queries for pending users read it.
        row.set("ZUID", 0L);
        row.set("USER_NAME", user.getEmail());
        row.set("FIRST_NAME", user.getFirstName());
        row.set("LAST_NAME", user.getLastName());
      }
      store.update(dobj);
      // The applications he is given: a MyAppUsers row each, with his profile and role there.
      Long userId = store.get("MyUsers", accepted ? new Criteria(new Column("MyUsers", "ZUID"), user.getZuid(), QueryConstants.EQUAL)
          : new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getEmail(), QueryConstants.EQUAL)).getRow("MyUsers").getLong("USER_ID");
      for (java.util.Map.Entry<Long, OrgUser.Creator.AppPrivilege> app : user.getCreatorAppPrivileges().entrySet()) {
        store.delete(new Criteria(new Column("MyAppUsers", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), app.getKey(), QueryConstants.EQUAL)));
        DataObject given = store.constructDataObject();
        Row appUser = new Row("MyAppUsers");
        appUser.set("USER_ID", userId);
        appUser.set("APPLICATION_ID", app.getKey());
        appUser.set("PROFILE_ID", app.getValue().getProfileId());
        appUser.set("ROLE_ID", app.getValue().getRoleId());
        appUser.set("STATUS", "Active");
        given.addRow(appUser);
        store.add(given);
      }
      if (accepted) {
        com.adventnet.appcreator.util.SpaceUtil.addOrUpdateServiceOrgMember(space, user.getZuid(), (Integer) user.getRole(), "Active");
      } else {
        Persistence registry = AppCreatorUtil.getPersistence("Public");
        Criteria invitation = new Criteria(new Column("UserWorkspaces", "SPACE_ID"), space, QueryConstants.EQUAL)
            .and(new Criteria(new Column("UserWorkspaces", "EMAIL_ID"), user.getEmail(), QueryConstants.EQUAL));
        if (registry.get("UserWorkspaces", invitation).getRow("UserWorkspaces") == null) {
          DataObject invited = registry.constructDataObject();
          Row row2 = new Row("UserWorkspaces");
          row2.set("SPACE_ID", space);
          row2.set("EMAIL_ID", user.getEmail());
          row2.set("STATUS", "Invited");
          invited.addRow(row2);
          registry.add(invited);
        }
      }
    }
  }
}
