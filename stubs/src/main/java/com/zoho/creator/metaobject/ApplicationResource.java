// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class ApplicationResource {
  public ApplicationResource() { }
  public com.zoho.creator.entitymodel.appcreator.MyUsers getApplicationOwner() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.MyUsers getApplicationOwnerEntity() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.Profiles getProfileEntity(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.Roles getRoleEntity(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.Roles getRoleEntityByLevel(String a0) { throw new UnsupportedOperationException(); }
}
