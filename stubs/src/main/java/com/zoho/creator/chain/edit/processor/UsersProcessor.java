// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.chain.edit.processor;

public class UsersProcessor {
  public UsersProcessor() { }
  public UsersProcessor(com.zoho.creator.chain.edit.context.UsersUpdateContext context) { }
  public void process() { throw new UnsupportedOperationException(); }
  public void processAddContext() { throw new UnsupportedOperationException(); }
}
