// Stand-in for the app-builder engine's criteria helper: a condition of the query library.
package com.zoho.commons.db.rdbms.criteria;

public class ZCCriteria {
  public ZCCriteria() { }
  public static com.adventnet.ds.query.Criteria get(Object a0, Object a1, int a2) {
    return new com.adventnet.ds.query.Criteria((com.adventnet.ds.query.Column) a0, a1, a2);
  }
}
