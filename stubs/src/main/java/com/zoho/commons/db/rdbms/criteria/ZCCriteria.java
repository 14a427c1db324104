// Stand-in for the app-builder engine's criteria helper: a condition of the query library.
package com.zoho.commons.db.rdbms.criteria;

public class ZCCriteria {
  public ZCCriteria() { }
  public static com.adventnet.ds.query.Criteria get(Object column, Object value, int comparator) {
    return new com.adventnet.ds.query.Criteria((com.adventnet.ds.query.Column) column, value, comparator);
  }
}
