// Stand-in for the maker's app-builder engine: the options of a query (none are set).
package com.zoho.commons.db.rdbms.options;

public class SelectQueryOptions {
  public SelectQueryOptions() { }
}
