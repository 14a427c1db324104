// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class Service_Account_Contact {
  public Service_Account_Contact() { }
  public Object getServiceAccountId() { throw new UnsupportedOperationException(); }
}
