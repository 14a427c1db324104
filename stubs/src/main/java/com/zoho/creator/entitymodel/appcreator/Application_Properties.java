// Stand-in for the maker's app-builder engine: a property of an application, over its Application_Properties row.
package com.zoho.creator.entitymodel.appcreator;

public class Application_Properties {
  private final com.adventnet.persistence.Row row;
  public Application_Properties(com.adventnet.persistence.Row row) { this.row = row; }
  public int getProperty() { return row.getInt("PROPERTY"); }
  public String getValue() { return row.getString("VALUE"); }
}
