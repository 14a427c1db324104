// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.commons.db.rdbms;

public class ZCDataSet implements java.lang.AutoCloseable {
  public ZCDataSet() { }
  public void close() { throw new UnsupportedOperationException(); }
  public Object getValue(Object a0) { throw new UnsupportedOperationException(); }
  public boolean next() { throw new UnsupportedOperationException(); }
}
