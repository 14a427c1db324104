// Stand-in for the maker's app-builder engine: a package is one of its space's applications (its WebApplication row), published in one version known by the application's id (see ZohoCreatorBean.getLatestPublishedVersionId).
package com.zoho.creator.metaobject;

public class ZCPackage {
  private final com.adventnet.persistence.Row application;
  public ZCPackage() { this(new com.adventnet.persistence.Row("WebApplication")); }
  public ZCPackage(com.adventnet.persistence.Row application) { this.application = application; }
  public Long getApplicationId() { return application.getLong("APPLICATION_ID"); }
  /** The version versionId: the application's, described by its description. */
  public com.zoho.creator.metaobject.ZCPackageVersion getPackageVersionEntity(Long versionId) {
    return new com.zoho.creator.metaobject.ZCPackageVersion(application.getString("DESCRIPTION"));
  }
}
