// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.signup;

public class WorkspaceProcessor {
  public WorkspaceProcessor() { }
  public WorkspaceProcessor(com.zoho.creator.authorization.signup.WorkspaceContext a0) { }
  public void process() { throw new UnsupportedOperationException(); }
}
