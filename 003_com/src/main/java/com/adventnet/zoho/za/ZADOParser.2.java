package com.adventnet.zoho.za;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.adventnet.zoho.za.vmfilter.ZDBDashBoardUFUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.analytics.visualization.chart.threshold.DynThresholdUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZADOParser implements ZAConstants, ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes, ZRVariableConstants,
    ZADataConstants, ZDBMetaDataConstants {
  private static final Logger LOGGER = Logger.getLogger(ZADOParser.class.getName());

  public static class DOParser {

    /**
     * Column ids a legend criteria row may reference. The set is passed to the report filter
     * parser and checked after parsing.
     */
    protected HashSet allowedColIds = new HashSet();

    public static void checkAndAddSizeOrClrConfig(DataObject dao, ZDBRequest req,
        boolean isAPIRequest, Long id, String graphType, String subGraphType) throws Exception {
      // && binds tighter than ||, so this is true for STRGRAPH[20], [21] or [24], or for
      // STRGRAPH[18] only when subGraphType contains STRGRAPH[20]. Any other graph type gets a
      // color axis here only if it is STRGRAPH[26].
      boolean isBubbleType = graphType.equals(ZAChartTypes.STRGRAPH[20]) || graphType.equals(ZAChartTypes.STRGRAPH[21]) ||
          graphType.equals(ZAChartTypes.STRGRAPH[24]) || graphType.equals(ZAChartTypes.STRGRAPH[18]) &&
          subGraphType.contains(ZAChartTypes.STRGRAPH[20]);
      if (isBubbleType || graphType.equals(ZAChartTypes.STRGRAPH[26])) {
        List<Row> yRows = ZDBDoUtil.getAllRowsWithVal("ZAViewColInst", 7, "YAXIS", dao);
        // Skipped when the subgraph hash matches ST_PACKEDBUBBLE and there is more than one Y axis
        // row.
        if (subGraphType.hashCode() != ZAChartTypes.ST_PACKEDBUBBLE || yRows.size() <= 1) {
          String axis = isBubbleType ? "SIZEAXIS" : "COLORAXIS";
          Row axisRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, "SIZEAXIS", dao);
          // API requests always aggregate on Y; other requests take the axis from AGGAXIS, which
          // may be absent.
          String aggAxis = isAPIRequest ? "Y" : req.getParam("AGGAXIS");
          // A size or color row is added only when an aggregation axis is known and no SIZEAXIS
          // row exists yet, so repeated calls do not add a second one.
          if (aggAxis != null && axisRow == null) {
            String aggVCI = aggAxis.equals("X") ? "XAXIS" : "YAXIS";
            Row aggRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, aggVCI, dao);
            // If the requested axis has no row, the other axis is used instead. X with no XAXIS
            // row becomes YAXIS, and anything else with no YAXIS row becomes XAXIS.
            if (aggRow == null) {
              aggAxis = aggAxis.equals("X") ? "YAXIS" : "XAXIS";
            } else {
              aggAxis = aggVCI;
            }
            addSizeOrClrConfig(dao, isAPIRequest, id, aggAxis, axis);
          }
        }
      }
    }

    private static void addSizeOrClrConfig(DataObject dao, boolean isAPIRequest, Long id,
        String aggAxis, String axis) throws Exception {
      // The new row's order is the existing row count plus one, so with 3 ZAViewColInst rows it
      // gets order 4. The loop advances the iterator in its update clause and only counts.
      int order = 1;
      for (Iterator<Row> itr = dao.getRows("ZAViewColInst"); itr.hasNext(); itr.next()) {
        order++;
      }
      Row aggRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, aggAxis, dao);
      String oper = (String) aggRow.get(4);
      String aot = (String) aggRow.get(6);
      // A dimension-style operation, or an absolute-date categorical column, cannot act as a
      // measure, so the copy uses COUNT instead.
      if (oper.equals("GROUPBY") || oper.equals("DISCRETE") || oper.equals("MEACATEGORY") ||
          oper.equals("CONTINUOUS") || oper.equals("GEO") ||
          aot.equals("ABSDATECATEGORICAL")) {
        oper = "COUNT";
      }
      // Cloning keeps every other column of the source axis row; only id, operation, view type and
      // order are overwritten.
      Row axisRow = (Row) aggRow.clone();
      // An API call reuses the caller's id; otherwise a fresh sequence value is drawn.
      axisRow.set(1, isAPIRequest ? id : ZDBMetaDataUtil.getNextSeqGenValue("ID"));
      axisRow.set("OPERATION", oper);
      axisRow.set("VIEWTYPE", axis);
      axisRow.set(10, Integer.valueOf(order));
      // A function or moving-calc row linked to the source row is copied too and re-pointed
      // through column 2 at the new row's id, so the size or color measure computes the same way.
      Row zaViewColFunc = dao.getRow("ZAViewColFunc", aggRow);
      if (zaViewColFunc != null) {
        Row vcfRow = (Row) zaViewColFunc.clone();
        vcfRow.set(1, ZDBMetaDataUtil.getNextSeqGenValue("ID"));
        vcfRow.set(2, axisRow.get(1));
        dao.addRow(vcfRow);
      }
      Row zaMovingCalc = dao.getRow("ZAMovingCalc", aggRow);
      if (zaMovingCalc != null) {
        Row mcRow = (Row) zaMovingCalc.clone();
        mcRow.set(1, ZDBMetaDataUtil.getNextSeqGenValue("ID"));
        mcRow.set(2, axisRow.get(1));
        dao.addRow(mcRow);
      }
      dao.addRow(axisRow);
    }

    protected void visitElement_ZAAnalysisView(Element child, DataObject dao, Long viewId,
        Long pvId, String placeOfCall, ZDBRequest req, Boolean isNewView, DBConfig dbConfig,
        Integer viewType) throws Exception {
      Row zaRow = new Row("ZAAnalysisView");
      Long dbId = (Long) dbConfig.getDBDetails()[0];
      zaRow.set(1, viewId);
      String gt = ZDBGeneralUtil.getAttr(child, "gt", false, placeOfCall);
      zaRow.set(3, gt);
      String sgt = ZDBGeneralUtil.getAttr(child, "sgt", true, placeOfCall);
      zaRow.set(6, sgt);
      String title = ZDBGeneralUtil.getAttr(child, "title", false, placeOfCall);
      // The title is checked before it is stored, and the localized chart-title label is passed
      // with it.
      throwIfXSS(title, I18NAPI.getValForRequest(req, "zrpt.za.Chart_Title"), viewId);
      zaRow.set(4, title);
      boolean merge = ZDBGeneralUtil.getOptionalBooleanAttr(child, "merge", placeOfCall, false);
      zaRow.set(5, Boolean.valueOf(merge));
      zaRow.set(2, pvId);
      String legendPos = ZDBGeneralUtil.getAttr(child, "lp", true, placeOfCall);
      // TOP maps to TOPRIGHT and BOTTOM to BOTTOMLEFT. Map charts allow only NONE or RIGHT, so any
      // other value becomes RIGHT.
      legendPos = legendPos.equals("TOP") ? "TOPRIGHT" : legendPos.equals("BOTTOM") ? "BOTTOMLEFT" : legendPos;
      legendPos = ZRMapUtil.isMapChart(gt) ? !legendPos.equals("NONE") && !legendPos.equals("RIGHT") ? "RIGHT" : legendPos : legendPos;
      zaRow.set(8, legendPos);
      String legendTitle = ZDBGeneralUtil.getAttr(child, "lt", false, placeOfCall);
      zaRow.set(10, legendTitle);
      boolean legendFilter = ZDBGeneralUtil.getReqBooleanAttr(child, "lf", placeOfCall);
      zaRow.set(9, Boolean.valueOf(legendFilter));
      boolean legendTitleModified = ZDBGeneralUtil.getReqBooleanAttr(child, "ltm", placeOfCall);
      zaRow.set(11, Boolean.valueOf(legendTitleModified));
      Integer jt = ZDBGeneralUtil.getReqIntAttr(child, "jt", placeOfCall);
      boolean rowSubTotal = false;
      // Row subtotals are read from rst, default true, unless the global setting disables them.
      if (!"true".equals(ZDBGlobalSettings.get("zdb.pvtRowSubTotal.disable"))) {
        rowSubTotal = ZDBGeneralUtil.getOptionalBooleanAttr(child, "rst", placeOfCall, true);
      }
      dao.addRow(zaRow);
      Row zaViewJoinInfo = new Row("ZAViewRelJoinTypeInfo");
      zaViewJoinInfo.set(1, viewId);
      zaViewJoinInfo.set(2, jt);
      dao.addRow(zaViewJoinInfo);
      // Shared state for the legend criteria visitor. It starts empty, with no criteria row
      // requested, and is read after the loop.
      HashMap criteriaMap = new HashMap();
      ArrayList<Row> delRowList = new ArrayList();
      criteriaMap.put("DELROWLIST", delRowList);
      criteriaMap.put("CRITERIA", "");
      criteriaMap.put("DISPCRITERIA", "");
      criteriaMap.put("NR", "");
      criteriaMap.put("LEGENDORDER", "");
      criteriaMap.put("ISCRITROWNEEDED", Boolean.valueOf(false));
      boolean completeConfigSent = ZDBGeneralUtil.getReqBooleanAttr(child, "cinfo", placeOfCall);
      boolean viewMod = req.getBooleanParam("VMOD", false);
      // Stored on the request so code called later can tell whether the whole configuration was
      // sent.
      req.setAttribute("ISCOMPCONFIG", Boolean.valueOf(completeConfigSent));
      // Resending the full configuration of an existing view requires permission to modify it.
      if (completeConfigSent && !isNewView) {
        ZDBSecurityAPI.checkAndThrowIfConfModNotAllowed(viewId, req);
      }
      // Pivot views, type 3, get their ZAPivotViewProps row up front when the full config is sent.
      if (completeConfigSent && viewType.intValue() == 3) {
        Row zapvp = new Row("ZAPivotViewProps");
        zapvp.set(1, viewId);
        dao.addRow(zapvp);
      }
      Map cidMapping = new HashMap();
      HashMap<String, String> instKeyMap = new HashMap();
      HashMap<String, String> vcInstMap = new HashMap();
      HashMap<String, String> savedInstMap = new HashMap();
      HashMap<String, Row> pvcpMap = new HashMap();
      HashMap<Object, Row> vcipMap = new HashMap();
      // A partial update of an existing view merges onto the saved full configuration. Saved pivot
      // criteria and column properties come along unless VMOD is set.
      if (!ViewConfig.isNew(viewId) && !completeConfigSent) {
        AnalysisViewConfig ac = (AnalysisViewConfig) ZDBCacheAPI.getConfig(viewId, req);
        ac.getFullDOFromBaseDO(dao, req);
        DataObject pvcpDo = ac.doFetcher.getPivotCriteriaDO();
        if (pvcpDo != null && !viewMod) {
          dao.append((DataObject) pvcpDo.clone());
        }
        DataObject vcipDo = ac.doFetcher.getViewColInstPropDO();
        if (vcipDo != null && !viewMod) {
          dao.append((DataObject) vcipDo.clone());
        }
        checkAndAddSizeOrClrConfig(dao, req, gt, sgt);
        ZADOParser.setVCInstMapValues(dao, vcInstMap, instKeyMap, cidMapping);
        ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
        // Instance keys in property rows are remapped through instKeyMap only when the cached
        // config had not been fetched.
        if (!ac.isConfigFetched()) {
          ZDBAnalysisUtil.changeInstance(dao.getRows("ZAPropInstance"), 2, instKeyMap, true, dao);
          ZDBAnalysisUtil.changeInstance(dao.getRows("ZAPVCritProp"), 3, instKeyMap, false, dao);
          ZDBAnalysisUtil.changeInstance(dao.getRows("ZAVCIProp"), 3, instKeyMap, false, dao);
        }
      }
      // Saved pivot criteria rows are taken out of dao and keyed by their rewritten criteria, so
      // an incoming pvp element can replace an entry. Rows still mapped are added back after
      // parsing.
      if (dao.containsTable("ZAPVCritProp")) {
        for (Iterator pvcpRows = dao.getRows("ZAPVCritProp"); pvcpRows.hasNext();) {
          Row pvcpRow = (Row) pvcpRows.next();
          String cr = (String) pvcpRow.get(3);
          String newCr = PivotUtil.getNewCritStr(cr, instKeyMap);
          newCr = PivotUtil.validatePvtCriteria(newCr, instKeyMap);
          pvcpMap.put(newCr, pvcpRow);
          pvcpRows.remove();
        }
      }
      // Saved column-instance property rows are held by their column instance id the same way, for
      // zavcip elements to override.
      if (dao.containsTable("ZAVCIProp")) {
        for (Iterator vcipRows = dao.getRows("ZAVCIProp"); vcipRows.hasNext();) {
          Row vcipRow = (Row) vcipRows.next();
          Object vciId = vcipRow.get(1);
          vcipMap.put(vciId, vcipRow);
          vcipRows.remove();
        }
      }
      NodeList childNodes = child.getChildNodes();
      Long dashOBJID = req.getOptionalLongParam("CONOBJID");
      boolean isDashView = dashOBJID != null;
      JSONObject vmfReportLvlMap = new JSONObject();
      if (isDashView) {
        boolean ufSent = req.getBooleanParam("DASHUFSENT", false);
        // On an existing dashboard, user filters that were sent count only for the object owner or
        // the DB owner. Otherwise the saved report-level filters and timeline rows are loaded
        // instead.
        if (!ViewConfig.isNew(dashOBJID)) {
          boolean canModify = ZDBSecurityAPI.isUserObjectOwner(dashOBJID, ZDBSecurityAPI.getZUID(), req) ||
              ZDBSecurityAPI.isDBOwner(dbId, req);

          ufSent = canModify ? ufSent : false;
        }
        // Sent dashboard user filters make the request behave as a complete configuration, which
        // unlocks the cinfo-only tags below.
        if (ufSent) {
          completeConfigSent = true;
        } else {
          Long configId = req.getRequiredLongParam("CONFIGID");
          DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashOBJID, req);
          vmfReportLvlMap = ZDBDashBoardUFUtil.checkAndGetRptLvlVMFilterMap(configId, dvc, req);
          appendVMFRowsToDoForDashView(dao, dashOBJID, viewId, configId, req);
          appendZRTLRowsToDoForDashView(dao, dashOBJID, viewId, req);
        }
      }
      int vciCount = 1;
      // Tags marked completeConfigSent are accepted only with a complete config. Any other or
      // unknown tag, except ccfmap which is ignored, fails with ILLEGAL_PARAMS.
      for (int i = 0; i < childNodes.getLength(); i++) {
        if ((childNodes.item(i) instanceof Element)) {
          Element childEl = (Element) childNodes.item(i);
          String tagName = childEl.getTagName();
          if (!tagName.equals("ccfmap")) {
            if (completeConfigSent && tagName.equals("zavci")) {
              visitElement_ZAViewColInst(childEl, dao, viewId, cidMapping, instKeyMap, vcInstMap,
                  savedInstMap, req, placeOfCall, vciCount, dbId);
              // vciCount is the 1-based position of each zavci element in document order.
              vciCount++;
            } else if (completeConfigSent && tagName.equals("zapathcon")) {
              visitElement_ZAPathConfig(childEl, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zasaveas")) {
              visitElement_ZASaveAs(childEl, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zac")) {
              visitElement_ZACriteria(childEl, dao, viewId, req, placeOfCall, dbId);
            } else if (tagName.equals("zasc")) {
              visitElement_ZAStringCriteria(childEl, dao, viewId, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zavmfrptlvlmap")) {
              visitElement_ZAVMFiltersReportLevelMapping(childEl, placeOfCall, vmfReportLvlMap, req);
            } else if (completeConfigSent && tagName.equals("zavmf")) {
              visitElement_ZAVMFilters(childEl, dao, viewId, dbConfig, req, placeOfCall, isNewView, vmfReportLvlMap);
            } else if (tagName.equals("zavmfv")) {
              visitElement_ZAVMFiltersValue(childEl, dao, viewId, isNewView, placeOfCall, req, dbId);
            } else if (tagName.equals("zaraf")) {
              ZARAFUtil.visitElement_ZARptFilterValue(childEl, dao, viewId, isNewView.booleanValue(),
                  pvId, placeOfCall, req, dashOBJID, allowedColIds);
            } else if (childEl.getTagName().equals("zrtl")) {
              visitElement_ZRTimelineComp(childEl, dao, viewId, placeOfCall, req);
            } else if (childEl.getTagName().equals("zrtlv")) {
              visitElement_ZRTimelineValue(childEl, dao, viewId, isNewView, placeOfCall, req, dbId);
            } else if (tagName.equals("zalc")) {
              visitElement_ZALegendCriteria(childEl, dao, viewId, placeOfCall, criteriaMap, req,
                  instKeyMap, cidMapping);
            } else if (tagName.equals("zclc")) {
              visitElement_ZALegendCriteriaJS(childEl, dao, viewId, placeOfCall, req, instKeyMap,
                  cidMapping);
            } else if (completeConfigSent && tagName.equals("zalm")) {
              visitElement_ZALegendMap(childEl, dao, cidMapping, placeOfCall,
                  instKeyMap);
            } else if (completeConfigSent && tagName.equals("zalr")) {
              visitElement_ZALegendRange(childEl, dao, viewId, cidMapping, placeOfCall,
                  instKeyMap, req);
            } else if (completeConfigSent && tagName.equals("zacp")) {
              visitElement_ZAChartProp(childEl, dao, viewId, placeOfCall, req);
            } else if (tagName.equals("pvp")) {
              // The instance index maps are refreshed from the rows now in dao before each
              // property visitor, so they see column instances parsed earlier in this loop.
              ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
              visitElement_ZAPVCritProp(childEl, viewId, placeOfCall, pvcpMap, instKeyMap);
            } else if (tagName.equals("zavcip")) {
              ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
              visitElement_ZAViewColInstProp(childEl, vcipMap, viewId, req, cidMapping,
                  instKeyMap, placeOfCall);
            } else if (completeConfigSent && tagName.equals("propc")) {
              ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
              visitElement_ZDBPropertySet(childEl, dao, viewId, instKeyMap, pvId, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zawd")) {
              visitElement_ZAWidget(childEl, dao, viewId, placeOfCall, req);
            } else if (completeConfigSent && tagName.equals("zawdl")) {
              visitElement_ZAWidgetLayout(childEl, dao, viewId, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zawdkv")) {
              configParseZAWidgetKeyValue(dao, viewId, childEl);
            } else if (completeConfigSent && tagName.equals("zadl")) {
              visitElement_ZAChartDrillDown(childEl, dao, viewId, req, placeOfCall);
            } else if (tagName.equals("zadrl")) {
              visitElement_ZADrillDown(childEl, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zacf")) {
              ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
              visitElement_ZACustomFormatMerged(childEl, dao, viewId, instKeyMap, placeOfCall, req);
            } else if (completeConfigSent && tagName.equals("zacondf")) {
              ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
              visitElement_ZACondFormat(childEl, dao, viewId, cidMapping, instKeyMap, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zatp")) {
              visitElement_ZRThemeProp(childEl, dao, viewId, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zacpp")) {
              visitElement_ZACompactPivotProp(childEl, dao, viewId, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zatotalas")) {
              visitElement_ZAShowTotalAs(childEl, dao, viewId, cidMapping, instKeyMap, req, placeOfCall);
            } else if (completeConfigSent && tagName.equals("zapvp")) {
              // For non-pivot views a zapvp element is ignored rather than rejected.
              if (viewType.intValue() == 3) {
                visitElement_ZAPivotViewProps(childEl, dao, viewId, req, placeOfCall);
              }
            } else {
              LOGGER.log(Level.SEVERE, "Illegal params error in ZADOParser for Element : {0} Place of call : {1}", new Object[] { tagName, placeOfCall });
              throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + tagName, placeOfCall);
            }
          }
        }
      }
      Long configId = req.getOptionalLongParam("CONFIGID");
      ZAVMFilterDataUtil.addVMFCriteriaIfNeeded(dao, req, dbId, viewId, isNewView, dashOBJID, vmfReportLvlMap, configId);
      // View formulas are handled only for a complete config outside a dashboard.
      if (!isDashView && completeConfigSent) {
        handleZVCViewFormula(dao, instKeyMap, cidMapping);
      }
      DynThresholdUtil.delInvalidThold(dao, cidMapping);
      ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
      // Pivot criteria rows whose criteria ended up null or empty are dropped rather than
      // re-added.
      if (!pvcpMap.isEmpty()) {
        for (Iterator<Row> pvcpRows = pvcpMap.values().iterator(); pvcpRows.hasNext();) {
          Row pvpRow = pvcpRows.next();
          String cr = (String) pvpRow.get(3);
          if ((cr != null) && (!cr.equals(""))) {
            dao.addRow(pvpRow);
          }
        }
      }
      if (!vcipMap.isEmpty()) {
        for (Iterator<Row> vcipRows = vcipMap.values().iterator(); vcipRows.hasNext();) {
          Row vcipRow = vcipRows.next();
          dao.addRow(vcipRow);
        }
      }
      // Rows collected by the legend visitor are deleted before the new criteria row is added.
      deleteRows(dao, delRowList);
      // The legend criteria row is added only when the legend visitor set ISCRITROWNEEDED. Its
      // column must be in allowedColIds, or ILLEGAL_COLUMN is thrown.
      if ((criteriaMap.get("ISCRITROWNEEDED") != null) && (((Boolean) criteriaMap.get("ISCRITROWNEEDED")).booleanValue())) {
        if (!allowedColIds.contains(criteriaMap.get("COLUMNID"))) {
          // Logging is wrapped so that a failure while formatting the message cannot replace the
          // ILLEGAL_COLUMN exception.
          try {
            LOGGER.log(Level.SEVERE, "$$VMF_DEBUG$$ illegal column found isDashView: {0} allowedColIdsList: {1}  colId: {2} columnCount: {3}", new Object[] { isDashView,
                allowedColIds.stream().map(x -> x.toString()).collect(Collectors.joining(",")), criteriaMap.get("COLUMNID"),
                allowedColIds.size() });
          } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "error while printing logs  ");
          }
          throw new ZDBException(ZAErrorCodes.ILLEGAL_COLUMN, null, null, "ColId : " + criteriaMap.get("COLUMNID"));
        }
        addLegendCriteriatoDo(dao, delRowList, criteriaMap);
      }
    }

  }

}
