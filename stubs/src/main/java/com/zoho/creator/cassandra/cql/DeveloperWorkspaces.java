// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.cassandra.cql;

public class DeveloperWorkspaces {
  public DeveloperWorkspaces() { }
  public DeveloperWorkspaces(long a0) { }
  public org.json.JSONObject getWorkspaceDetails() { throw new UnsupportedOperationException(); }
}
