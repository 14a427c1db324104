// Stand-in for the app-builder engine's record of the workspaces a developer works in: the rows that ShareUtil.addToWorkSpaceApps writes in the developer's space.
package com.zoho.creator.cassandra.cql;

public class DeveloperWorkspaces {
  private final Long developer;
  public DeveloperWorkspaces(long developer) { this.developer = developer; }
  /** The developer's active workspaces: workspace zuid to its name. */
  public org.json.JSONObject getWorkspaceDetails() throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.Criteria active = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("DeveloperWorkspaces", "DEVELOPER_ZUID"), developer, com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("DeveloperWorkspaces", "STATUS"), "Active", com.adventnet.ds.query.QueryConstants.EQUAL));
    org.json.JSONObject workspaces = new org.json.JSONObject();
    java.util.Iterator<?> rows = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(developer).get("DeveloperWorkspaces", active).getRows("DeveloperWorkspaces");
    while (rows.hasNext()) {
      Object workspace = ((com.adventnet.persistence.Row) rows.next()).get("WORKSPACE_ZUID");
      workspaces.put(String.valueOf(workspace), String.valueOf(com.adventnet.appcreator.util.SpaceUtil.getScreenNameFromZid(workspace)));
    }
    return workspaces;
  }
}
