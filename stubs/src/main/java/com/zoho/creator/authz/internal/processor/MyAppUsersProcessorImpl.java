// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.processor;

public class MyAppUsersProcessorImpl implements com.zoho.creator.authz.processor.MyAppUsersProcessor {
  public MyAppUsersProcessorImpl() { }
  public static com.zoho.creator.authz.internal.processor.MyAppUsersProcessorImpl getInstance() { return new MyAppUsersProcessorImpl(); }
  public void upsertUser(com.zoho.creator.authz.processor.MyAppUsersProcessor.MyAppUserBean a0) { throw new UnsupportedOperationException(); }
}
