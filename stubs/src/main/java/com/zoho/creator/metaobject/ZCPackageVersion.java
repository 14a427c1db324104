// Stand-in for the maker's app-builder engine: a package's version (see ZCPackage), with its description.
package com.zoho.creator.metaobject;

public class ZCPackageVersion {
  private final String description;
  public ZCPackageVersion() { this(null); }
  public ZCPackageVersion(String description) { this.description = description; }
  public String getDescription() { return description; }
}
