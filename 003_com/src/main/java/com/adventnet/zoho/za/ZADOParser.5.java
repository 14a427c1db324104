package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import com.zoho.reports.variable.ZRVariableUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class ZADOParser implements ZAConstants, ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes, ZRVariableConstants, ZADataConstants, ZDBMetaDataConstants
{
    private static final Logger LOGGER = Logger.getLogger(ZADOParser.class.getName());
    /**
     * Holds state across calls: visitElement_ZAVMFilters fills unrelatedUfList, and
     * visitElement_ZAVMFiltersValue reads it.
     */
    public static class DOParser
    {
        protected HashSet allowedColIds = new HashSet();
        /**
         * Filters that were parsed but kept out of the view, keyed by label; later value elements
         * for these labels are skipped instead of failing as removed filters.
         */
        private HashMap<String, Row> unrelatedUfList = new HashMap();
        
        
        //VMFILTERS
        protected void visitElement_ZAVMFilters(Element child, DataObject dao, Long viewId, DBConfig dbConfig, ZDBRequest req, String placeOfCall, Boolean isNewView,JSONObject vmfRptLvlMap) throws Exception
        {
            try {
                Row zaVMFilterRow = new Row("ZAVMFilters");
                boolean isDashView = req.getBooleanParam("FROMDASHBOARD", false);
                Long vmfViewId = viewId;
                if (isDashView) {
                    vmfViewId = req.getOptionalLongParam("CONOBJID");
                    if (vmfViewId == null) {
                        LOGGER.log(Level.SEVERE, "$VMFDEBUG$ container ObjID came as null for a dashview isNewView = ${0} , viewId : ${1} ,", new Object[]{isNewView, viewId});
                    }
                }
                String viewType = req.getParam("OBJTYPE");
                boolean isTable = "Table".equals(viewType) || "Report".equals(viewType) || "QueryTable".equals(viewType);
                zaVMFilterRow.set(2, vmfViewId);

                String label = ZDBGeneralUtil.getAttr(child, "lbl", true, placeOfCall);
                // Checked both before and after removeXSS, so a label that sanitises to blank gets
                // the improper error instead of the empty one.
                if (label.trim().isEmpty()) {
                    throw new ZDBException(VMF_LABEL_NAME_EMPTY, null, null);
                }
                label = removeXSS(label);
                if (label.trim().isEmpty()) {
                    throw new ZDBException(VMF_LABEL_NAME_IMPROPER, null, null);
                }
                zaVMFilterRow.set(10, label);

                // The duplicate check only sees rows already in dao, so it depends on element
                // order, and labels stashed in unrelatedUfList are not compared.
                Criteria cri = new Criteria(new Column("ZAVMFilters", "LABEL"), label, 0);
                cri = cri.and(new Criteria(new Column("ZAVMFilters", "VIEWID"), vmfViewId, 0));
                Row vmfRowDup = dao.getRow("ZAVMFilters", cri);
                if (vmfRowDup != null) {
                    throw new ZDBException(DUPLICATE_VMFILTER_NAME, new Object[]{label}, null);
                }
                Long cfId = ZDBGeneralUtil.getReqLongAttr(child, "cno", placeOfCall);
                Long fieldType = ZDBGeneralUtil.getOptionalLongAttr(child, "ft", placeOfCall);
                String operation = ZDBGeneralUtil.getAttr(child, "op", true, placeOfCall);
                zaVMFilterRow.set(5, operation);

                String addontype = ZDBGeneralUtil.getAttr(child, "aot", true, placeOfCall);
                zaVMFilterRow.set(4, addontype);

                boolean exclude = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ex", placeOfCall, false);
                if (exclude) {
                    LOGGER.log(Level.INFO, "$$VMFDEBUG$$ ignoring exclude value as it is true");
                }

                // Column 6 is always false; the ex attribute is only logged.
                zaVMFilterRow.set(6, false);

                String nr = ZDBGeneralUtil.getAttr(child, "nr", false, placeOfCall);
                zaVMFilterRow.set(8, nr);

                Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);
                if (st != null) {
                    zaVMFilterRow.set(7, st);
                }
                Integer uiType = ZDBGeneralUtil.getOptionalIntAttr(child, "uit", placeOfCall);
                zaVMFilterRow.set(9, uiType);

                boolean isAllVal = ZDBGeneralUtil.getOptionalBooleanAttr(child, "isall", placeOfCall, false);
                zaVMFilterRow.set(11, isAllVal);

                Integer pos = ZDBGeneralUtil.getOptionalIntAttr(child, "pos", placeOfCall);
                zaVMFilterRow.set(12, pos);

                Integer width = ZDBGeneralUtil.getOptionalIntAttr(child, "wdth", placeOfCall);
                zaVMFilterRow.set(13, width);

                String cr = ZDBGeneralUtil.getAttr(child, "cr", false, placeOfCall);
                // The literal string "null" is treated like an absent attribute and stored as
                // empty text.
                cr = ((cr == null) || cr.equals("null")) ? "" : cr;
                zaVMFilterRow.set(14, cr);

                String dcr = ZDBGeneralUtil.getAttr(child, "dcr", false, placeOfCall);
                dcr = ((dcr == null) || dcr.equals("null")) ? "" : dcr;
                zaVMFilterRow.set(15, dcr);

                String defcr = ZDBGeneralUtil.getAttr(child, "defcr", false, placeOfCall);
                defcr = ((defcr == null) || defcr.equals("null")) ? "" : defcr;
                zaVMFilterRow.set(16, defcr);

                String defdcr = ZDBGeneralUtil.getAttr(child, "defdcr", false, placeOfCall);
                defdcr = ((defdcr == null) || defdcr.equals("null")) ? "" : defdcr;

                // Uses defdcr after normalisation, so an absent value reaches getVariableId as "".
                zaVMFilterRow.set(22, getVariableId(dbConfig, defdcr));
                zaVMFilterRow.set(17, defdcr);

                boolean customDateFilter = ZDBGeneralUtil.getOptionalBooleanAttr(child, "cdtfltr", placeOfCall, false);
                zaVMFilterRow.set(18, customDateFilter);

                boolean includeTime = ZDBGeneralUtil.getOptionalBooleanAttr(child, "it", placeOfCall, false);
                zaVMFilterRow.set(19, includeTime);

                boolean cascadeCr = ZDBGeneralUtil.getOptionalBooleanAttr(child, "cl", placeOfCall, false);
                zaVMFilterRow.set(20, cascadeCr);

                Long colId = cfId;
                // allowedColIds must be filled before this runs; dashboard views skip this check.
                if (!allowedColIds.contains(colId) && !isDashView) {
                    try {
                        LOGGER.log(Level.SEVERE, "$$VMF_DEBUG$$ illegal column found isDashView: {0} allowedColIdsList: {1}  colId: {2} columnCount: {3}", new Object[]{isDashView, allowedColIds.stream().map(x -> x.toString()).collect(Collectors.joining(",")), colId, allowedColIds.size()});
                    } catch (Exception exp) {
                        LOGGER.log(Level.SEVERE, "error while printing logs  ");
                    }
                    throw new ZDBException(ZAErrorCodes.ILLEGAL_COLUMN, null, null, "ColId : " + colId);
                }
                // A field type of 0 marks an aggregate formula: its id goes into column 21, the
                // operation becomes AGG_FORMULA, and column 3 stays unset.
                if ((fieldType != null) && (fieldType.intValue() == 0)) {
                    Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                    visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
                    zaVMFilterRow.set(21, cfId);
                    zaVMFilterRow.set(5, "AGG_FORMULA");
                } else {
                    zaVMFilterRow.set(3, colId);
                }
                // Tested on the operation from the element, even when it was replaced with
                // AGG_FORMULA above.
                if (ZDBFormulaUtil.isSysFormulaOp(operation)) {
                    Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                    zaVMFilterRow = getFormulaRow(parentObjId, dao, zaVMFilterRow, req);
                }
                // A dashboard filter whose report-level entry is disabled is stashed and not
                // added, and its mapping, relation check and operation validation are skipped. The
                // map's values are JSON strings, hence the reparse.
                if (isDashView && !vmfRptLvlMap.isNull(label)) {
                    JSONObject reportLvlMap = new JSONObject(vmfRptLvlMap.getString(label));
                    boolean isEnabled = reportLvlMap.getBoolean("enabled");
                    if (!isEnabled) {
                        unrelatedUfList.put(label, zaVMFilterRow);
                        return;
                    }

                }

                String map = ZDBGeneralUtil.getAttr(child, "map", false, placeOfCall);
                DataObject mapDao = null;
                if (addontype.equals("CATEGORICAL") && !isTable) {
                    mapDao = visitElement_ZAVMFiltersMapping(map, zaVMFilterRow, req, vmfRptLvlMap, isDashView, dao);
                }
                // On dashboards, rows that fail the relation check are stashed rather than added.
                if (isDashView && !isTable && !ZRRelUtil.isRowAllowedToAddInView(req, dao, viewId, zaVMFilterRow)) {
                    unrelatedUfList.put(label, zaVMFilterRow);
                    return;
                }
                // Validated before the row is added. The mapping rows go in after the filter row
                // they reference.
                ZAOperationUtil.validateOperation(zaVMFilterRow, dbConfig.getDbID(), req);
                dao.addRow(zaVMFilterRow);
                if (mapDao != null) {
                    dao.append(mapDao);
                }
                // A relation-criteria row is written only when rcr is non-empty.
                String relcr = ZDBGeneralUtil.getAttr(child, "rcr", false, placeOfCall);
                if ((relcr == null) || relcr.equals("")) {
                    return;
                }
                visitElement_ZAVMFilterRelCriteria(child, dao, zaVMFilterRow, placeOfCall, req);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while parsing vmfilter row child:{0} viewId:${1}  isNewView: {2} vmfRptLvlMap:{3}", new Object[]{child,viewId,isNewView,vmfRptLvlMap.toString()});
                throw ex;
            }
        }

        private DataObject visitElement_ZAVMFiltersMapping(String map, Row zaVMFilterRow, ZDBRequest req, JSONObject vmfRptLvlMap, boolean isDashView, DataObject innerViewDataObject) throws Exception{
            // Column 1 is the filter's generated id; mapping rows refer to it before it is
            // persisted.
            Object vmfId = zaVMFilterRow.get(1);
            DataObject mapDao = new WritableDataObject();
            // A missing map means no mapping rows.
            if(map == null) {
                map = "{}";
            }
            JSONObject Map = new JSONObject(map);
            Iterator keys = Map.keys();
            while(keys.hasNext())
            {
                String key = (String) keys.next();
                // Keys are table object ids and values are column ids held as strings. For
                // example, {"12":"34"} gives one row with column 34. A numeric JSON value fails
                // this cast.
                String columnId = (String) Map.get(key);
                Long colId = Long.parseLong(columnId);
                Long tableObjId=Long.parseLong(key);
                ViewConfigUtil.checkAndUpdateColIdTableIdMap(req,tableObjId);
                Row ZAVMFilterMapping = new Row("ZAVMFiltersMapping");
                ZAVMFilterMapping.set(2, vmfId);
                ZAVMFilterMapping.set(3, colId);
                mapDao.addRow(ZAVMFilterMapping);
            }
            // On dashboards the mapping only lets the filter row's column id be adjusted, and no
            // mapping rows are returned.
            if (!isDashView) {
                return mapDao;
            } else {
                ZAVMFilterDataUtil.modifyVMFRowColIdIfNeeded(zaVMFilterRow, mapDao, req, vmfRptLvlMap, innerViewDataObject,false);
                return null;
            }
        }

        protected void visitElement_ZAVMFiltersReportLevelMapping(Element childEl,String placeOfCall, JSONObject vmfReportLvlMap,ZDBRequest req) throws Exception{
            // Copies each report-level mapping entry, normalised, into vmfReportLvlMap keyed by label
            try {
                String reportLvlMap = ZDBGeneralUtil.getAttr(childEl, "rptlvlmap", true, placeOfCall);
                JSONObject  reportLvlMapObj = new JSONObject(reportLvlMap);
                Iterator<String> ite = reportLvlMapObj.keys();
                while(ite.hasNext())
                {
                    String key = ite.next().trim();
                    if(key !=null && !key.isEmpty()) {
                        JSONObject mapObj = new JSONObject(reportLvlMapObj.getString(key));
                        Long columnId = Long.parseLong(mapObj.getString("columnId"));
                        Long tableObjId = Long.parseLong(mapObj.getString("tableId"));
                        // A tableId of -1 skips the table map update.
                        if(!tableObjId.equals(-1l))
                        {
                            ViewConfigUtil.checkAndUpdateColIdTableIdMap(req,tableObjId);
                        }
                        Boolean enabled = mapObj.getBoolean("enabled");
                        // A missing userSelected defaults to false; entries are stored as strings,
                        // which is why readers reparse them.
                        Boolean userSelected = mapObj.isNull("userSelected") ? false  : mapObj.getBoolean("userSelected");
                        JSONObject mapObjNew = new JSONObject();
                        mapObjNew.put("columnId", columnId);
                        mapObjNew.put("tableId", tableObjId);
                        mapObjNew.put("enabled", enabled);
                        mapObjNew.put("userSelected",userSelected);
                        vmfReportLvlMap.put(key, mapObjNew.toString());
                    }
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,"report Level Map is not proper childEl :${0} ",new Object[]{childEl});
                throw e;
            }
            return;
        }

		private Long getVariableId(DBConfig dbConfig, String defdcr) throws Exception {
		       String varName = ZRVariableUtil.getVariableName(defdcr);
                       if(varName != null) {
                               // Drops the first two characters and the last one; a
                               // seven-character name yields the four between them.
                               return dbConfig.getZRDBVarInfo().getVariableIdFromVariableName(varName.substring(2, varName.length () - 1));
                       }
			// Null when defdcr holds no variable name.
			return null;
		}


        //VMFILTERS REL CRITERIA
        protected void visitElement_ZAVMFilterRelCriteria(Element child, DataObject dao, Row vmfRow, String placeOfCall, ZDBRequest req) throws Exception
        {
            Row vmfRelRow = new Row("ZAVMFiltersRelCriteria");
            // The relation row is tied to the filter through the filter's generated id holder.
            UniqueValueHolder uvh = (UniqueValueHolder) vmfRow.get(1);
            vmfRelRow.set(2, uvh);

            String operation = ZDBGeneralUtil.getAttr(child, "rop", true, placeOfCall);
            vmfRelRow.set(4, operation);

            String addontype = ZDBGeneralUtil.getAttr(child, "aot", true, placeOfCall);
            vmfRelRow.set(3, addontype);

            Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "rst", placeOfCall);
            if (st != null) {
                vmfRelRow.set(5, st);
            }
            String nr = ZDBGeneralUtil.getAttr(child, "rnr", false, placeOfCall);
            vmfRelRow.set(6, nr);

            String relcr = ZDBGeneralUtil.getAttr(child, "rcr", false, placeOfCall);
            vmfRelRow.set(7, relcr);
            
            String relDispcr = ZDBGeneralUtil.getAttr(child, "rdcr", false, placeOfCall);
            vmfRelRow.set(8, relDispcr);
            
            dao.addRow(vmfRelRow);
        }

        //VMFILTERS VALUES
        protected void visitElement_ZAVMFiltersValue(Element child, DataObject dao, Long viewId, Boolean isNewView, String placeOfCall, ZDBRequest req, Long dbId) throws Exception
        {
            Long parentObjID = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
            // When default filters are requested, the client's criteria are ignored and defaults
            // are appended.
            boolean applyDefaultUf = ZDBExportUtil.getDefaultUFParam(req);
            if (applyDefaultUf) {
                appendZAVMFiltersValueInDataObject(req, dao, parentObjID, viewId, isNewView, placeOfCall);
                return;
            }
            String criteria = ZDBGeneralUtil.getAttr(child, "cr", true, placeOfCall);
            boolean isDashView = ZDBGeneralUtil.getOptionalBooleanAttr(child, "isDashCr", placeOfCall, false);
            // Dashboard handling needs both the element flag and the request flag.
            isDashView = isDashView && req.getBooleanParam("FROMDASHBOARD", false);

            String displayCriteria = ZDBGeneralUtil.getAttr(child, "dcr", true, placeOfCall);

            String labelName = removeXSS(ZDBGeneralUtil.getAttr(child, "lbl", true, placeOfCall));
            if (labelName.trim().isEmpty()) {
                throw new ZDBException(VMF_LABEL_NAME_EMPTY, null, null);
            }
            labelName = removeXSS(labelName);
            if (labelName.trim().isEmpty()) {
                throw new ZDBException(VMF_LABEL_NAME_IMPROPER, null, null);
            }
            Long colId = ZDBGeneralUtil.getReqLongAttr(child, "cno", placeOfCall);
            boolean exclude = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ex", placeOfCall, false);

            Long fieldType = ZDBGeneralUtil.getOptionalLongAttr(child, "ft", placeOfCall);
            String colIdx = ((fieldType != null) && (fieldType.intValue() == 0)) ? "FORMULA_ID" : "COLUMN_ID";
            String actOp = ZDBGeneralUtil.getAttr(child, "op", true, placeOfCall);
            if (ZDBFormulaUtil.isSysFormulaOp(actOp)) {
                Long tblObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                ZDBFormulaConfig fc = ZDBFormulaUtil.getFormulaConfig(colId, tblObjId, actOp, req);
                colId = fc.getFormulaId();
                colIdx = "FORMULA_ID";
            }

            Criteria crit = new Criteria(new Column("ZAVMFilters", "LABEL"), labelName, 0);
            // The VIEWID comparison operator differs for dashboard views.
            crit = crit.and(new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, isDashView ? 1 : 0));
            Row row = dao.getRow("ZAVMFilters", crit);
            if (row == null) {
                // A missing filter row is accepted only for a dashboard view whose label was
                // stashed in unrelatedUfList by visitElement_ZAVMFilters, so that method must run
                // first on the same DOParser; in that case no criteria row is added.
                if (!isDashView || !unrelatedUfList.containsKey(labelName)) {
                    throw new ZDBException(VMFILTER_REMOVED, null, null);
                }
            } else {
                Boolean isAllValues = (Boolean) row.get(11);
                // Runs only for existing views on filters that are not all-values; column 11 must
                // be non-null. An invalid result is logged, and ZDBSecurityAPI decides whether to
                // throw.
                if (!isAllValues && !isNewView) {
                    boolean isValidCriteria = isValidCriteria(dao, row, criteria, displayCriteria, req);
                    if (!isValidCriteria) {
                        LOGGER.log(Level.SEVERE, "$$FILTER_DEBUG$$ Invalid Filter config from client row : {0} criteria : {1} DAO : {2}", new Object[]{row, criteria, dao});

                        ZDBSecurityAPI.checkAndThrowIfCrNotValid(viewId, req);

                    }
                }
                if (row != null) {
                    req.setAttribute("ZADFILTER_APPLIED", Boolean.TRUE);
                    int filterType = 1;
                    // String.valueOf turns a null default into "null", so any criteria that differ
                    // from the stored default text, including a null default, make the filter
                    // temporary (type 2).
                    if (!String.valueOf(row.get("DEFAULTCRITERIA")).equals(criteria)) {
                        req.setAttribute("IS_TEMP", Boolean.TRUE);
                        filterType = 2;
                    }
                    Row zaCritRow = new Row("ZACriteria");
                    String operation = (String) row.get(5);
                    zaCritRow.set(2, viewId);
                    zaCritRow.set(3, row.get(3));
                    zaCritRow.set(13, row.get(21));
                    String addOnType = (String) row.get(4);
                    zaCritRow.set(4, addOnType);
                    zaCritRow.set(5, operation);
                    zaCritRow.set(8, exclude);
                    Integer st = (Integer) row.get(7);
                    if (st != null) {
                        // Only the criteria row gets this change; the stored filter row keeps st
                        // 100.
                        if ((addOnType.equals("CATEGORICAL")) && (st.intValue() == 100)) {
                            st = Integer.valueOf(1);
                        }
                        zaCritRow.set(9, st);
                    }
                    Long cfId = (Long) row.get(21);
                    if (cfId != null) {
                        Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                        visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
                        zaCritRow.set(5, "AGG_FORMULA");
                    }
                    zaCritRow.set(10, row.get(8));
                    zaCritRow.set(6, criteria);
                    zaCritRow.set(7, displayCriteria);
                    // 2 when the criteria match the filter's default, otherwise 3.
                    zaCritRow.set(12, Integer.valueOf(ZAVMFilterDataUtil.isDefaultUFCriteria(row, zaCritRow) ? 2 : 3));
                    ZDBContentCacheAPI.setDynCritType(zaCritRow, filterType, req);
                    zaCritRow.set(14, row.get(19));
                    if (ZDBFormulaUtil.isSysFormulaOp(operation)) {
                        Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                        zaCritRow = getFormulaRow(parentObjId, dao, zaCritRow, req);
                    }
                    dao.addRow(zaCritRow);

                    // Unlike the filter row, this row is validated after it is added.
                    ZAOperationUtil.validateOperation(zaCritRow, dbId, req);
                }
            }
        }

        /**
         * Passes when every requested value is among the saved values (the filter's own criteria
         * plus its relation criteria); sets drop duplicates, and an empty request passes. uiType 1
         * is checked as a date range instead. Column 9 must be set, or unboxing fails.
         */
        private boolean isValidCriteria(DataObject dao, Row row, String criteria, String dispCr, ZDBRequest req) throws Exception
        {
            Integer uiType = (Integer) row.get(9);
            if (uiType.intValue() == 1) {
                String origCr = (String) row.get(14);
                Boolean isTimeIncluded = (Boolean) row.get(19);
                return isDateInRange(criteria, origCr, isTimeIncluded, req);
            }
            boolean validCr = true;
            Set valCrList = new HashSet(ZAFilterUtil.getCriteriaAsList(criteria, true));
            Set origCritList = new HashSet(ZAFilterUtil.getCriteriaAsList((String) row.get(14), true));
            // The relation row is found by its column 2, which holds this filter's id.
            Row relRow = ZDBDoUtil.getFirstRow("ZAVMFiltersRelCriteria", 2, row.get(1), dao);
            if (relRow != null) {
                origCritList.addAll(ZAFilterUtil.getCriteriaAsList((String) relRow.get(7), true));
            }
            for (Iterator it = valCrList.iterator(); it.hasNext(); ) {
                Object valCr = it.next();

                if (!origCritList.contains(valCr)) {
                    validCr = false;
                    break;
                }
            }
            // Values outside the saved list still pass when the default display criteria contain a
            // variable name.
            if (!validCr) {
                String defDispCr = (String) row.get(17);
                // Never null, because the parser stores a missing or "null" defdcr as the empty
                // string.
                if (!defDispCr.equals("")) {
                    validCr = VAR_NAME_PATTERN.matcher(defDispCr).find();
                }
            }
            return validCr;
        }
    }



}
