/*
 * Supplies the NLP framework with connector, table and column metadata taken from one nested map
 * of connector name to table name to column name to IDHolder. getConnectors, getTables and
 * getColumns each call getConnectorInfo and read one level of that map, returning an empty array
 * or map when a name is absent. getConnectorInfo builds the map through ZRNLPConnectorInfoUtil
 * only when no cluster ID is given, and caches it as a request attribute keyed by the database ID,
 * so later lookups in the same request reuse it.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.meta.RAZDMConnectorMeta;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZRRAZConnectorMeta extends RAZDMConnectorMeta {

  private static final String REQUEST_ATTRIBUTE_CONNECTOR_INFO_MAP = "RAZ_CONNECTOR_INFO_MAP";
  private static final Logger LOGGER = Logger.getLogger(ZRRAZDMMeta.class.getName());

  @Override
  public String[] getConnectors(Long dbID, Long clusterID) {

    HashMap<String, HashMap<String,HashMap<String, IDHolder>>> connectorInfo = getConnectorInfo(dbID,clusterID);
    if( connectorInfo != null) {
      Set<String> connectorNames = connectorInfo.keySet();
      return connectorNames.toArray(new String[connectorNames.size()]);
    }
    return new String[0];
  }

  @Override
  public String[] getTables(String connectorName, Long dbID, Long clusterID) {

    HashMap<String, HashMap<String,HashMap<String, IDHolder>>> connectorInfo = getConnectorInfo(dbID,clusterID);
    if(connectorInfo != null && connectorInfo.containsKey(connectorName)) {
      HashMap<String,HashMap<String, IDHolder>> tableVsColumns = connectorInfo.get(connectorName);
      Set<String> tableNames = tableVsColumns.keySet();
      return tableNames.toArray(new String[tableNames.size()]);
    }

    return new String[0];
  }

  @Override
  public Map<String, IDHolder> getColumns(String connectorName, Long dbID, Long clusterID,
      String tableName) {

    HashMap<String, HashMap<String,HashMap<String, IDHolder>>> connectorInfo = getConnectorInfo(dbID,clusterID);
    if(connectorInfo != null && connectorInfo.containsKey(connectorName)) {
      HashMap<String,HashMap<String, IDHolder>> tableVsColumns = connectorInfo.get(connectorName);
      if(tableVsColumns.containsKey(tableName)) {
        HashMap<String,IDHolder> columns = tableVsColumns.get(tableName);
        // The caller gets a read-only view of the cached map, so it cannot alter what later calls
        // in this request see.
        return Collections.unmodifiableMap(columns);
      }
    }

    return Collections.unmodifiableMap(new HashMap<String,IDHolder>());
  }

  @Override
  public Map<String, Double> getConnectorPriority(Long dbID, Long clusterID) {
    // No connector priorities are supplied; the result is always an empty read-only map.
    return Collections.unmodifiableMap(new HashMap<String,Double>());
  }

  private HashMap<String, HashMap<String,HashMap<String, IDHolder>>> getConnectorInfo(Long dbID,Long clusterID) {
    // When a cluster ID is given, the method returns a new empty map, so every getter then reports
    // no connectors, tables or columns.
    if(clusterID == null) {
      HttpServletRequest request = (HttpServletRequest)getNLPRequestContext();
      new ZDBRequestHttpImpl(request);

      // For database 15 the attribute name becomes RAZ_CONNECTOR_INFO_MAP_15.
      String key = "_" + dbID.toString();
      if(clusterID != null) {
        key += "_"+clusterID;
      }

      Object obj = request.getAttribute(REQUEST_ATTRIBUTE_CONNECTOR_INFO_MAP+key);
      if(obj != null) {
        return (HashMap<String, HashMap<String, HashMap<String, IDHolder>>>) obj;
      }

      HashMap<String,HashMap<String,HashMap<String, IDHolder>>> connectorInfo = new HashMap<>();
      try {
        connectorInfo = ZRNLPConnectorInfoUtil.getDBIntegratedDefaultColumnNameVSID(dbID,request);
      }
      catch (Exception e) {
        LOGGER.log(Level.SEVERE,"Exception occured while connector info",e);
      }

      // An empty map is cached after a failure too, so the lookup is not retried within the
      // request.
      request.setAttribute(REQUEST_ATTRIBUTE_CONNECTOR_INFO_MAP+key,connectorInfo);

      return connectorInfo;
    }
    else {return new HashMap<>();
    }

  }


}
