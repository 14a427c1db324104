// Stand-in for the maker's app-builder engine: the workspaces that users belong to or are invited to (table UserWorkspaces of the gallery's store).
package com.zoho.creator.authz.functionbean;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class SharedWorkspacesFnBean {
  public SharedWorkspacesFnBean() { }
  public static com.zoho.creator.authz.functionbean.SharedWorkspacesFnBean getInstance() {
    return new SharedWorkspacesFnBean();
  }
  /** Makes the user a0 a member of the workspace a1, unless he is one. */
  public void insertUserWorkspace(Object a0, long a1) throws com.adventnet.persistence.DataAccessException {
    Criteria member = new Criteria(new Column("UserWorkspaces", "SPACE_ID"), a1, QueryConstants.EQUAL).and(new Criteria(new Column("UserWorkspaces", "ZUID"), a0, QueryConstants.EQUAL));
    if (AppCreatorUtil.getPersistence("Public").get("UserWorkspaces", member).getRow("UserWorkspaces") == null) {
      com.adventnet.persistence.DataObject dobj = AppCreatorUtil.getPersistence("Public").constructDataObject();
      com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("UserWorkspaces");
      row.set("SPACE_ID", a1);
      row.set("ZUID", a0);
      row.set("STATUS", "Active");
      dobj.addRow(row);
      AppCreatorUtil.getPersistence("Public").add(dobj);
    }
  }
  /** Removes the invitation of the address a0 to the workspace a1. */
  public void removeInvitedUserWorkspace(Object a0, long a1) throws com.adventnet.persistence.DataAccessException {
    AppCreatorUtil.getPersistence("Public").delete(new Criteria(new Column("UserWorkspaces", "SPACE_ID"), a1, QueryConstants.EQUAL)
        .and(new Criteria(new Column("UserWorkspaces", "EMAIL_ID"), a0, QueryConstants.EQUAL)).and(new Criteria(new Column("UserWorkspaces", "ZUID"), null, QueryConstants.EQUAL)));
  }
}
