// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.commons.db.rdbms.criteria;

public class ZCCriteria {
  public ZCCriteria() { }
  public static com.adventnet.ds.query.Criteria get(Object a0, Object a1, int a2) { throw new UnsupportedOperationException(); }
}
