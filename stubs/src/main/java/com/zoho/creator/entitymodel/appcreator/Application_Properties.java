// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class Application_Properties {
  public Application_Properties() { }
  public int getProperty() { throw new UnsupportedOperationException(); }
  public String getValue() { throw new UnsupportedOperationException(); }
}
