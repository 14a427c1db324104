// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.platform.metaobject;

public class ZCServiceClients {
  public ZCServiceClients() { }
  public java.util.Optional<com.zoho.creator.entitymodel.appcreator.Service_Account_Contact> getActiveServiceAccountContact(String a0) { throw new UnsupportedOperationException(); }
  public java.util.Optional<com.zoho.creator.entitymodel.appcreator.Service_Account_Contact> getServiceAccountContactbyStatus(Long a0, int a1) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.Service_Account getServiceAccountEntity(Object a0) { throw new UnsupportedOperationException(); }
}
