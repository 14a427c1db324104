/*
 * Turns a database's aggregate formula columns into NLPColumn objects for one table.
 * getAggregateColumns asks getAggColsMap for a map from table object ID to query rows. That map is
 * read from the servlet request if already present; otherwise getAggColsList runs the named query
 * from getFetchAggColSQL, constructAggregateColsMap groups the rows, and the result is stored on
 * the request. Each row is read by position: 0 is the formula ID, 1 its name, 5 the table object
 * ID, 8 the column type, 9 a JSON array of synonyms and 10 an optional priority. Each step catches
 * and logs its own exceptions, so callers get empty results instead of errors.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.datamodel.meta.ColumnProperty;
import com.zoho.nlp.datamodel.meta.NLPColumn;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;
import com.zoho.nlp.raz.datamodel.meta.RAZDefaultType;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class ZRRAZAggColumns {

  private static final Logger LOGGER = Logger.getLogger(ZRRAZAggColumns.class.getName());

  /**
   * Prefix of the request attribute name; getAggColsMap appends "_" and the database ID, so each
   * database gets its own cached map.
   */
  public static final String REQUEST_ATTRIBUTE_AGG_COLS_MAP = "RAZ_AGG_COLS_MAP";

  public ZRRAZAggColumns() {
  }

  /**
   * Returns an empty list when the table has no aggregate columns or the lookup fails; if one row
   * throws, the loop stops there but columns built from earlier rows are still returned.
   */
  public List<NLPColumn> getAggregateColumns(Long dbID, Long tblObjId, HttpServletRequest request) {
    List<NLPColumn> nlpColumns = new ArrayList<NLPColumn>();

    try {
      ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
      DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbID, zdbRequest);
      Map<Long, List<Object[]>> aggColsMap = getAggColsMap(dbID,request);

      List<Object[]> aggregateCols = aggColsMap.get(tblObjId);
      if(aggregateCols != null) {
        for (Object[] aggregateCol : aggregateCols) {
          // The casts unbox the row values, so index 0 must hold a Long and index 10 an Integer or
          // null, otherwise the row throws.
          long aggregateFormulaId = (long)aggregateCol[0];
          String aggregateFormulaName = (String)aggregateCol[1];
          ColumnType columnType = ZRRAZColumnUtil.getColumnType(aggregateCol[8].toString());
          ColumnProperty columnProperty = ColumnProperty.FORMULA_COLUMN;
          RAZDefaultType defaultType = RAZDefaultType.NIL;
          ColumnPriority columnPriority = ColumnPriority.DEFAULT;
          Integer columnPriorityObj = (Integer)aggregateCol[10];
          // A null priority keeps ColumnPriority.DEFAULT.
          if(columnPriorityObj != null) {
            columnPriority = ZRRAZColumnUtil.getColumnPriority(columnPriorityObj);
          }

          Set<String> synonyms = new LinkedHashSet<String>();
          String synonymObject = (String) aggregateCol[9];
          // A row with no synonym text gives an empty set; the LinkedHashSet keeps JSON order and
          // drops repeats, so ["sum","total","sum"] becomes sum, total.
          if(synonymObject != null) {
            JSONArray jsonSynonyms = new JSONArray(synonymObject);
            for (int i = 0; i < jsonSynonyms.length(); i++) {
              synonyms.add(jsonSynonyms.getString(i));
            }
          }

          // The usage count is looked up separately for each column from the database's metadata
          // pattern, which must be a ZRNLPMetaDataPatterns or the cast throws.
          int usageCount = ((ZRNLPMetaDataPatterns)dbConfig.getMetaDataPattern(zdbRequest)).getColumnUsageCount(aggregateFormulaId,zdbRequest);
          NLPColumn nlpColumn = new NLPColumn(aggregateFormulaId,aggregateFormulaName,columnType,columnProperty,defaultType,synonyms,usageCount,null,null,columnPriority);
          nlpColumns.add(nlpColumn);
        }
      }
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE,"Excpetion occured while getting Aggregate columns for NLPColumns",e);
    }

    return nlpColumns;
  }

  private Map<Long,List<Object[]>> getAggColsMap(Long dbID, HttpServletRequest request) {

    // The map is stored under an attribute name per database, so it is built once per database and
    // reused for the rest of the request.
    String attrName = REQUEST_ATTRIBUTE_AGG_COLS_MAP + "_" + dbID;
    Object obj = request.getAttribute(attrName);
    if(obj != null) {
      return (Map<Long, List<Object[]>>)obj;
    }
    Map<Long, List<Object[]>> aggColsMap = new HashMap<>();

    try {
      aggColsMap = constructAggregateColsMap(getAggColsList(dbID));
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE,"Exception occured while getting table pros map",e);
    }

    // The map is stored even when building it failed, so later calls in the same request get the
    // empty map instead of querying again.
    request.setAttribute(attrName,aggColsMap);
    return aggColsMap;
  }

  private List<Object[]> getAggColsList(Long dbID) {

    List<Object[]> aggColList = new ArrayList<>();
    try {
      String fetchAggColSQL = getFetchAggColSQL(dbID);
      aggColList = SQLQueryAPI.getAsListOfArray( fetchAggColSQL,new RptSQLAdapter(dbID));
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE,"Exception occured while getting agg col list",e);
    }

    return aggColList;
  }

  /**
   * Returns null when the named query cannot be resolved.
   */
  private String getFetchAggColSQL(Long dbID) {
    String fetchAggColSQL = null;
    try {
      fetchAggColSQL = SQLQueryAPI.getSQLString("ZAFCMetaDataFetchDBID", new Object[][] {
        { "DBID", dbID } });
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE,"Exception occured while getting agg cols SQL",e);
    }
    return fetchAggColSQL;
  }

  /**
   * Groups rows by the table object ID at index 5, keeping query order within each group; rows for
   * tables 7, 9, 7 give {7: [first, third], 9: [second]}.
   */
  private Map<Long, List<Object[]>> constructAggregateColsMap(List<Object[]> allAggregateCols) {

    Map<Long, List<Object[]>> tblObjIdToAggregateCols = new HashMap<>();
    for(Object[] aggregateCol: allAggregateCols) {
      long tblObjId = (long)aggregateCol[5];

      List<Object[]> aggregateColsForObjId = tblObjIdToAggregateCols.get(tblObjId);
      if(aggregateColsForObjId == null) {
        aggregateColsForObjId = new LinkedList<>();
        tblObjIdToAggregateCols.put(tblObjId,aggregateColsForObjId);
      }

      aggregateColsForObjId.add(aggregateCol);
    }

    return tblObjIdToAggregateCols;
  }

}
