// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.processor;

public class MyUsersProcessorImpl implements com.zoho.creator.authz.processor.MyUsersProcessor {
  public MyUsersProcessorImpl() { }
  public static com.zoho.creator.authz.internal.processor.MyUsersProcessorImpl getInstance() { throw new UnsupportedOperationException(); }
}
