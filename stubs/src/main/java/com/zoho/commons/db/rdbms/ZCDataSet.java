// Stand-in for the maker's app-builder engine: a query's rows, read one after another; a value by its column (a Column or its name, any case).
package com.zoho.commons.db.rdbms;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ZCDataSet implements java.lang.AutoCloseable {
  private final Iterator<Map<String, Object>> rows;
  private Map<String, Object> row;
  public ZCDataSet() { this(java.util.Collections.<Map<String, Object>>emptyList()); }
  /** The rows, each by its columns' names in upper case. */
  public ZCDataSet(List<Map<String, Object>> rows) { this.rows = rows.iterator(); }
  public void close() { }
  public Object getValue(Object a0) {
    String name = a0 instanceof com.adventnet.ds.query.Column ? ((com.adventnet.ds.query.Column) a0).getColumnName() : String.valueOf(a0);
    return row.get(name.toUpperCase(java.util.Locale.ROOT));
  }
  public boolean next() {
    row = rows.hasNext() ? rows.next() : null;
    return row != null;
  }
}
