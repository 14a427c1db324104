/*
 * Primary-store variant of the batched distinct-value flow. It supplies an RptSQLAdapter limited
 * by maxTime, and its query fragment and fetch call rely on MySQL GROUP_CONCAT with the session's
 * GROUP_CONCAT_MAX_LEN raised to the user's limit. fetchData runs each batch through
 * srlDataFetchHandler and reports failure as a flag rather than an exception.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.LoadBalancedMySQLAdapter;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBSRLPrimaryOptDataUpdationTask extends ZDBSRLOptDataUpdationTask {
  private static final Logger LOGGER = Logger.getLogger(ZDBSRLPrimaryStoreDataUpdationTask.class.getName());

  public ZDBSRLPrimaryOptDataUpdationTask(Long dbId, Long zuid, ZDBRequest request) throws Exception {
    super(dbId, zuid, request);
  }
  @Override
  Adapter getAdapter() throws Exception {
    // Called from the base constructor, so only inherited fields such as dbId and maxTime are
    // usable here.
    return new RptSQLAdapter(dbId, true, "Processing time for fetching srl data query exceeded the allowed time limit.", maxTime.intValue(), ZDBSRLDataUpdationTask.class.getName());
  }

  @Override
  public void createSRLTableInSameStore() throws Exception {
    super.createSRLTable(true);
  }

  @Override
  public boolean fetchData(Long objid, String query, final ArrayList<Long> colIdsWithData, final BufferedWriter bw, ArrayList<Long> dimColIdsUsedInQuery, HashMap<Long, Object[]> dimColMeta, final Long tabId) throws Exception {
    boolean isError = false;
    try {
      // Both paths set GROUP_CONCAT_MAX_LEN to the user's limit so that long value lists are not
      // truncated. The default path streams the result and afterwards resets the variable to 1024
      // through the post query.
      if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.gc.non.streaming.flow", "false"))) {
        SQLQueryAPI.setVariableAndExecuteQuery("GROUP_CONCAT_MAX_LEN", String.valueOf(ZDBSRLUtil.getGroupConcatMaxSizeForUser(zuid)), query, srlDataFetchHandler(colIdsWithData, bw), new LoadBalancedMySQLAdapter(dbId, zuid, new ArrayList<Long>(Arrays.asList(objid)), true, I18NAPI.g(request, "Processing time exceeded the allowed time limit."), maxTime.intValue(), ZDBSRLDataUpdationTask.class.getName()));
      } else {
        String preQuery = SQLQueryAPI.getSQLString("ZDBSetVariableVal", new Object[][]{{"VARNAME", "GROUP_CONCAT_MAX_LEN"}, {"VARVALUE", String.valueOf(ZDBSRLUtil.getGroupConcatMaxSizeForUser(zuid))}});
        String postQuery = SQLQueryAPI.getSQLString("ZDBSetVariableVal", new Object[][]{{"VARNAME", "GROUP_CONCAT_MAX_LEN"}, {"VARVALUE", Integer.valueOf(1024)}});
        SQLQueryAPI.setSessionValueStreamAndExecuteQuery(query, preQuery, postQuery, srlDataFetchHandler(colIdsWithData, bw),null,  new LoadBalancedMySQLAdapter(dbId, zuid, new ArrayList<Long>(Arrays.asList(objid)), true, I18NAPI.g(request, "Processing time exceeded the allowed time limit."), maxTime.intValue(), ZDBSRLDataUpdationTask.class.getName()));
      }
      // Flushes what the handler wrote for this batch before the next batch starts.
      bw.flush();
    } catch (Exception e) {
      // Error 2013 is logged as a killed query. Every failure is returned as true, so the caller
      // continues with the next batch.
      if (e instanceof ZDBSQLException && ((ZDBSQLException) e).getErrorCode() == 2013) {
        LOGGER.log(Level.SEVERE, "SRL query killed for group concat flow - distinct query::" + query + " for OBJID:: " + objid+" due to the error::" , e);
      } else {
        LOGGER.log(Level.SEVERE, "SRL not calulated for group concat flow - distinct query::" + query + " for OBJID:: " + objid+" due to the error::" , e);
      }
      isError = true;
    }
    return isError;
  }
  @Override
  String getQuery(String col, Integer counter, Long colId) {
    // Yields the distinct values joined by $$$ only when no row counts as too long and the
    // byte-wise distinct count is below the user's enum size; otherwise it yields null. With
    // limits 100 and 50, thirty short distinct values give a joined list, while sixty give null.
    // The quoted colId literal that follows becomes the paired id column.
    return "if(count(case when length(" + col + ")< "+ZDBSRLUtil.getSRLEnumItemMaxLengthForUser(zuid)+" then null else 1 end)=0 and count(distinct binary " + col +") < "+ZDBSRLUtil.getSRLEnumMaxSizeForUser(zuid)+", group_concat(distinct binary " + col + " SEPARATOR '$$$')"  + ", null) col" + counter  + " ,'" +colId
               +"' ";
  }
}
