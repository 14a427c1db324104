// Stand-in for the app-builder engine's sharing: the workspaces a user works in (table DeveloperWorkspaces of the user's own space); members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class ShareUtil {
  public ShareUtil() { }
  /** Gives the user developerZuid access to the workspace workspaceZuid, with the status status ("Active" or not). */
  public static void addToWorkSpaceApps(String workspaceZuid, String developerZuid, String status) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Persistence pers = AppCreatorUtil.getPersistence(developerZuid);
    com.adventnet.ds.query.Criteria member = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("DeveloperWorkspaces", "WORKSPACE_ZUID"), Long.valueOf(workspaceZuid), com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("DeveloperWorkspaces", "DEVELOPER_ZUID"), Long.valueOf(developerZuid), com.adventnet.ds.query.QueryConstants.EQUAL));
    com.adventnet.persistence.DataObject dobj = pers.get("DeveloperWorkspaces", member);
    com.adventnet.persistence.Row row = dobj.getRow("DeveloperWorkspaces");
    if (row == null) {
      row = new com.adventnet.persistence.Row("DeveloperWorkspaces");
      row.set("WORKSPACE_ZUID", Long.valueOf(workspaceZuid));
      row.set("DEVELOPER_ZUID", Long.valueOf(developerZuid));
      row.set("STATUS", status);
      dobj.addRow(row);
    } else {
      row.set("STATUS", status);
      dobj.updateRow(row);
    }
    pers.update(dobj);
  }
  public static void removeAccessibleApp(long a0, long a1, long a2) { throw new UnsupportedOperationException(); }
  public static void removeAccessibleNonEnvApp(long a0, long a1, long a2) { throw new UnsupportedOperationException(); }
  public static void removeUserShare(String a0, long a1, Object a2) { throw new UnsupportedOperationException(); }
}
