// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.functionbean.config.portal;

public class Configuration {
  public Configuration() { }
  public enum Source {
    ZOHOONE;
  }
}
