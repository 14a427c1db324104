/*
 * Provides the NLP framework with SRL column data for a database, fetched through ZDBSRLDataAPI
 * and cached on the servlet request held by the NLP request context. The two getSRLData variants
 * each fetch a ColumnDataHolder at most once per request and return its IDHolder-to-ColumnData
 * map, while isSRLDataModified asks the same API on every call without caching. The remaining
 * lookups return empty maps or null.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.srl.ZDBSRLDataAPI;
import com.zoho.nlp.datamodel.data.ColumnData;
import com.zoho.nlp.datamodel.data.ColumnDataHolder;
import com.zoho.nlp.datamodel.data.DataQuery;
import com.zoho.nlp.datamodel.data.StringColumnData;
import com.zoho.nlp.matchfinder.idholder.dbmeta.IDHolder;
import com.zoho.nlp.raz.datamodel.data.RAZDMData;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ZRRAZDMData extends RAZDMData {

  private static final String REQUEST_ATTRIBUTE_COLUMN_DATAHOLDER = "RAZ_COLUMN_DATAHOLDER";

  public ZRRAZDMData() {
  }

  @Override
  public Map<IDHolder, ColumnData> getSRLData(Long dbID) {
    HttpServletRequest request = (HttpServletRequest)getNLPRequestContext();

    Object obj = request.getAttribute(REQUEST_ATTRIBUTE_COLUMN_DATAHOLDER);
    if(obj != null) {
      return ((ColumnDataHolder)obj).getIDHolderVSColumnData();
    }

    ZDBSRLDataAPI zdbSRLDataAPI = new ZDBSRLDataAPI();
    ColumnDataHolder colDataHolder = zdbSRLDataAPI.getColumnDataHolder(dbID,request);
    // A missing holder is replaced by an empty one so the attribute is still set and later calls
    // in the request skip the fetch.
    if(colDataHolder == null) {
      colDataHolder = new ColumnDataHolder();
    }
    request.setAttribute(REQUEST_ATTRIBUTE_COLUMN_DATAHOLDER,colDataHolder);

    return colDataHolder.getIDHolderVSColumnData();

  }

  @Override
  public Map<IDHolder, ColumnData> getSRLData(Long dbID, Long clusterID) {
    HttpServletRequest request = (HttpServletRequest)getNLPRequestContext();
    new ZDBRequestHttpImpl(request);

    // The cluster ID is appended as is, giving RAZ_COLUMN_DATAHOLDER42 for cluster 42 and the
    // suffix null when clusterID is null; this keeps cluster data apart from what the
    // single-argument variant caches.
    Object obj = request.getAttribute(REQUEST_ATTRIBUTE_COLUMN_DATAHOLDER+clusterID);
    if(obj != null) {
      return ((ColumnDataHolder)obj).getIDHolderVSColumnData();
    }

    ZDBSRLDataAPI zdbSRLDataAPI = new ZDBSRLDataAPI();
    ColumnDataHolder colDataHolder = zdbSRLDataAPI.getColumnDataHolder(dbID,clusterID,request);
    if(colDataHolder == null) {
      colDataHolder = new ColumnDataHolder();
    }
    request.setAttribute(REQUEST_ATTRIBUTE_COLUMN_DATAHOLDER+clusterID,colDataHolder);

    return colDataHolder.getIDHolderVSColumnData();

  }

  @Override
  public Boolean isSRLDataModified(Long createdTime, Long dbID) {
    HttpServletRequest request = (HttpServletRequest)getNLPRequestContext();

    ZDBSRLDataAPI zdbSRLDataAPI = new ZDBSRLDataAPI();
    // Not cached: each call asks the API whether the enum data changed after createdTime.
    return zdbSRLDataAPI.isEnumDataModified(dbID,createdTime,request);
  }

  @Override
  public Map<IDHolder, StringColumnData> getColumnData(DataQuery dataQuery, Long dbID) {
    // Always returns a new empty map; column data queries are not answered by this class.
    return new HashMap<>();
  }

  @Override
  public Map<IDHolder, StringColumnData> getColumnDta(DataQuery dataQuery, Long dbID,
      Long clusterID) {
    return new HashMap<>();
  }

  @Override
  public ColumnData getColumnData(Long dbID, IDHolder colID) {
    // Always returns null, whatever column ID is asked for.
    return null;
  }

}
