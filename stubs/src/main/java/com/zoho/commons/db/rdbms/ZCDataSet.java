// Stand-in for the maker's app-builder engine: the rows a query gave, read one after another.
package com.zoho.commons.db.rdbms;

public class ZCDataSet implements java.lang.AutoCloseable {
  private final java.util.Iterator<com.adventnet.persistence.Row> rows;
  private com.adventnet.persistence.Row row;
  public ZCDataSet() { this(java.util.Collections.emptyIterator()); }
  public ZCDataSet(java.util.Iterator<com.adventnet.persistence.Row> rows) { this.rows = rows; }
  public void close() { }
  /** The current row's value of the column column (a Column or its name). */
  public Object getValue(Object column) { return row.get(column instanceof com.adventnet.ds.query.Column ? ((com.adventnet.ds.query.Column) column).getColumnName() : String.valueOf(column)); }
  public boolean next() {
    row = rows.hasNext() ? rows.next() : null;
    return row != null;
  }
}
