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
  /** Makes the user zuid a member of the workspace spaceId, unless he is one. */
  public void insertUserWorkspace(Object zuid, long spaceId) throws com.adventnet.persistence.DataAccessException {
    Criteria member = new Criteria(new Column("UserWorkspaces", "SPACE_ID"), spaceId, QueryConstants.EQUAL).and(new Criteria(new Column("UserWorkspaces", "ZUID"), zuid, QueryConstants.EQUAL));
    if (AppCreatorUtil.getPersistence("Public").get("UserWorkspaces", member).getRow("UserWorkspaces") == null) {
      com.adventnet.persistence.DataObject dobj = AppCreatorUtil.getPersistence("Public").constructDataObject();
      com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("UserWorkspaces");
      row.set("SPACE_ID", spaceId);
      row.set("ZUID", zuid);
      row.set("STATUS", "Active");
      dobj.addRow(row);
      AppCreatorUtil.getPersistence("Public").add(dobj);
    }
  }
  /** Removes the invitation of the address emailId to the workspace spaceId. */
  public void removeInvitedUserWorkspace(Object emailId, long spaceId) throws com.adventnet.persistence.DataAccessException {
    AppCreatorUtil.getPersistence("Public").delete(new Criteria(new Column("UserWorkspaces", "SPACE_ID"), spaceId, QueryConstants.EQUAL)
        .and(new Criteria(new Column("UserWorkspaces", "EMAIL_ID"), emailId, QueryConstants.EQUAL)).and(new Criteria(new Column("UserWorkspaces", "ZUID"), null, QueryConstants.EQUAL)));
  }
}
