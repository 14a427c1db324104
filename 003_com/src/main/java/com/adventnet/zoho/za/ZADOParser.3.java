package com.adventnet.zoho.za;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheUtil;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The class is intended to encapsulate the method for converting XML to data 
 * object. 
 */
public class ZADOParser implements ZAConstants, ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes, ZRVariableConstants, ZADataConstants, ZDBMetaDataConstants {

    private static final Logger LOGGER = Logger.getLogger(ZADOParser.class.getName());
    /**
     * ZA Dataobject wrapper common code
     */
    public static class DOParser {

        protected HashSet allowedColIds = new HashSet();

        /**
         * Rewrites the formula text in column 4 of every ZAViewColExpr row in place. Both maps
         * must already hold entries for every instance the formulas refer to.
         */
        private void handleZVCViewFormula(DataObject dao , HashMap<String,String> instKeyMap,Map cidMapping)throws Exception
        {
            Iterator<Row> vciExprRows = dao.getRows("ZAViewColExpr");
            while(vciExprRows.hasNext()){
                Row vciExprRow = vciExprRows.next();
                String formula = (String)vciExprRow.get(4);
                StringBuilder parsedStr = ZAExprAggrOperation.getConvFormulaFromFormula(formula, instKeyMap,cidMapping);
                vciExprRow.set(4, parsedStr.toString());
                dao.updateRow(vciExprRow);
            }
        }

        /**
         * Add Legend Criteria to DataObject
         * @param dao Data Object Class,which the Criteria must be added
         * @param delRowList ArrayList of Row Which have to be deleted
         * @param criteriaMap HashMap of values which will be added as Criteria
         */
        public void addLegendCriteriatoDo(DataObject dao, ArrayList<Row> delRowList, HashMap criteriaMap) throws Exception {
            String vType =(String) criteriaMap.get("VIEWTYPE");
            String addOnType = (String) criteriaMap.get("ADDONTYPE");
            // Without ADDONTYPE, VIEWTYPE must be present, and a ZAViewColInst row whose column 7
            // matches it upper-cased must already be in the DataObject. Its column 6 supplies the
            // add-on type.
            if(addOnType ==null)
            {
            addOnType = (String) ZDBDoUtil.getFirstRow("ZAViewColInst", 7, vType.toUpperCase(), dao).get(6);
            }
            Row zaCritRow = new Row("ZACriteria");
            zaCritRow.set(2, criteriaMap.get("VIEWID"));
            zaCritRow.set(3, criteriaMap.get("COLUMNID"));
            zaCritRow.set(5, criteriaMap.get("OPERATION"));
            zaCritRow.set(4, addOnType);
            zaCritRow.set(6, criteriaMap.get("CRITERIA"));
            zaCritRow.set(8, criteriaMap.get("EXCLUDE"));
            zaCritRow.set(10, criteriaMap.get("NR"));
            zaCritRow.set(9, criteriaMap.get("SUBTYPE"));
            zaCritRow.set(12, criteriaMap.get("DYNCRIT"));
            zaCritRow.set(11, criteriaMap.get("LEGENDORDER"));
            dao.addRow(zaCritRow);
        }

        /**
         * Delete Rows
         * @param dao DataObject whose rows have to be deleted
         * @param deleteRows ArrayList of rows which have to be deleted
         */
        public void deleteRows(DataObject dao, ArrayList<Row> deleteRows) throws DataAccessException {
            // The size is read once, so the list must not change while rows are deleted.
            int il = deleteRows.size();
            for (int i = 0; i < il; i++) {
                dao.deleteRow(deleteRows.get(i));
            }
        }

        /**
         * Add Folder DataObject and relationship object
         * @param child Element which has the feed
         * @param dao DataObject which the row have to be added
         * @param objId  Object ID which is used to add the row
         * @param placeOfCall Place of call, used for error tracking
         */
        private void visitElement_ZDBFolderView(Element child, DataObject dao, Long objId, String placeOfCall) throws Exception {
            // Links the view to the folder given by the required "fno" attribute.
            Row zdbFldrView = new Row("ZDBFolderView");
            zdbFldrView.set("VIEWID", objId);
            Long folderId = ZDBGeneralUtil.getReqLongAttr(child, "fno", placeOfCall);
            zdbFldrView.set("FOLDERID", folderId);
            dao.addRow(zdbFldrView);
        }

        /**
         * The formula's rows are copied only when its ZDBFormulaColumn row is not yet in the data,
         * so a formula used by several columns is added once.
         */
        public static void visitElement_AggFormula(Long parentObjId, DataObject data, Long formulaId, ZDBRequest req, String placeOfCall) throws Exception {
            ViewConfig vc = ZDBCacheAPI.getConfig(parentObjId, req);
            DataObject formula = vc.getFormulaConfig(formulaId, req).getConfig();
            Row formulaRow = formula.getFirstRow("ZDBFormulaColumn");
            if (data.getRow("ZDBFormulaColumn", formulaRow) == null) {
                addRows(formula, data, "ZDBFormulaColumn");
                addRows(formula, data, "ZDBInvFormulaCols");
                addRows(formula, data, "ZDBFCRef");
            }
        }
           /**
            * Turns a column row into an aggregate-formula row. Column positions come from
            * TYPE_VS_CONF_MAP by table name, so the table must have an entry. Operation and column
            * id are read before they are overwritten.
            */
           private static Row getFormulaRow(Long tblObjId,DataObject data, Row row, ZDBRequest req) throws Exception{
        
        int[] typeConf = ZAMetaAnalysisUtil.TYPE_VS_CONF_MAP.get(row.getTableName());
        int opIdx = typeConf[0];
        int colIdIdx = typeConf[1];
        int formulaIdIdx = typeConf[2];
        int addOnTypeIdx = typeConf[4];
        String operation = (String)row.get(opIdx);
        Long colId = (Long)row.get(colIdIdx);
        Map<Long,Long> vmfFormulsIdTblIdMap = ViewConfigUtil.getFormulaIdTablIdMapFromReq(req);
        ZDBFormulaConfig fc = ZDBFormulaUtil.getFormulaConfig(colId,tblObjId,operation,req);
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        DataObject formula = vc.getFormulaConfig(fc.getFormulaId(),req).getConfig();
        Row formulaRow = formula.getFirstRow("ZDBFormulaColumn");
        if (data.getRow("ZDBFormulaColumn", formulaRow) == null) {
            addRows(formula, data, "ZDBFormulaColumn");
            addRows(formula, data, "ZDBInvFormulaCols");
            addRows(formula, data, "ZDBFCRef");
        }
        // The column id is cleared and replaced by the formula id, with the add-on type fixed to
        // NUMBER.
        row.set(opIdx, "AGG_FORMULA");
        row.set(colIdIdx, null);
        row.set(formulaIdIdx, fc.getFormulaId());
        row.set(addOnTypeIdx,"NUMBER");
        // Each formula id is recorded against its table id in the request attribute
        // FORMULAIDTABLEIDLIST.
        vmfFormulsIdTblIdMap.put(fc.getFormulaId(), tblObjId);
        req.setAttribute("FORMULAIDTABLEIDLIST",vmfFormulsIdTblIdMap);
        return row;
    }
       /**
        * Adds the same Row objects from src to dest, and an empty table adds nothing.
        */
       public static void addRows(DataObject src, DataObject dest, String tableName) throws Exception {
        Iterator<Row> ite = src.getRows(tableName);
        while (ite.hasNext()) {
            Row r = ite.next();
            dest.addRow(r);
        }
    }        

        /**
         * Add ViewColumn Instance row to DataObject
         * @param child Element which has the feed
         * @param dao Data Object Class,which the Element values has to be converted 
         * @param viewId ViewID of which the ViewColumn Instance needs to be defined
         * @param placeOfCall Place of Call,which is usefull in Error Tracking
         */
        private void visitElement_ZAViewColInst(Element child, DataObject dao, Long viewId, Map cidMapping, HashMap<String,String> instKeyMap,HashMap<String,String> vcInstMap, HashMap<String,String> savedInstMap, ZDBRequest req, String placeOfCall, int vciCount, Long dbId) throws Exception {
            Row zaViewColInstRow = new Row("ZAViewColInst");
            // The ID is generated before anything else so the function, moving-calc, expression,
            // custom-sort and range rows can point at this instance before the instance row itself
            // is added.
            UniqueValueHolder uvh = (UniqueValueHolder) zaViewColInstRow.get("ID");
            ZDBPackageAccessUtil.generateValue("ZAViewColInst", uvh);
            zaViewColInstRow.set(1, uvh);

            // the "cid" attribute is required; the value itself is not used
            ZDBGeneralUtil.getReqIntAttr(child, "cid", placeOfCall);
            // The running count vciCount becomes the instance's order (column 10) and the
            // cidMapping key, so each call must pass a distinct count.
            Integer order = new Integer(vciCount);
            cidMapping.put(order, uvh);
            zaViewColInstRow.set(10, order);

            zaViewColInstRow.set(2, viewId);
            Long cfId = ZDBGeneralUtil.getOptionalLongAttr(child,"cno", placeOfCall);
            Long fieldType = ZDBGeneralUtil.getOptionalLongAttr(child,"ft", placeOfCall);
                Long parentObjId  = ZDBGeneralUtil.getOptionalLongAttr(child,"po", placeOfCall);

            String operation = ZDBGeneralUtil.getAttr(child, "op", true, placeOfCall);
            zaViewColInstRow.set(4, operation);
            String dtype = ZDBGeneralUtil.getAttr(child, "dt", true, placeOfCall);
            zaViewColInstRow.set(5, dtype);
            String addontype = ZDBGeneralUtil.getAttr(child, "aot", true, placeOfCall);
            zaViewColInstRow.set(6, addontype);
            String vtype = ZDBGeneralUtil.getAttr(child, "vt", true, placeOfCall);
            zaViewColInstRow.set(7, vtype);

            // The axis is matched by comparing the hash code of the "vt" string with
            // ZADataConstants values, so those constants must equal the hash codes of the axis
            // names. It is taken once from the original "vt", so a later change of column 7 to
            // LATLNG does not alter it.
            int axisType = vtype.hashCode();
            int showValueAs = ZDBGeneralUtil.getReqIntAttr(child, "sva", placeOfCall);
            zaViewColInstRow.set(11, showValueAs);

            // Show-value-as codes 4, 5, 6, 7, 8, 9 and 13 each need a ZAViewColFunc row with base
            // field, function and position. Code 4 also stores a sub-function and codes 5, 7 and
            // 13 a level, each defaulting to 1. Code 8 adds a moving-calculation row as well.
            if (showValueAs == 4 || showValueAs == 5 || showValueAs == 7 || showValueAs == 6 || showValueAs == 8 || showValueAs == 9 || showValueAs == 13) {
                Row zaViewColFuncRow = new Row("ZAViewColFunc");
                UniqueValueHolder uvhFunc = (UniqueValueHolder) zaViewColFuncRow.get("ID");
                ZDBPackageAccessUtil.generateValue("ZAViewColFunc", uvhFunc);
                zaViewColFuncRow.set(1, uvhFunc);
                zaViewColFuncRow.set(2, uvh);
                Long baseColId = ZDBGeneralUtil.getReqLongAttr(child, "bf", placeOfCall);
                zaViewColFuncRow.set(3, baseColId);
                String baseColFn = ZDBGeneralUtil.getAttr(child, "bff", true, placeOfCall);
                zaViewColFuncRow.set(4, baseColFn);
                String baseColPos = ZDBGeneralUtil.getAttr(child, "bfp", true, placeOfCall);
                zaViewColFuncRow.set(5, baseColPos);
                if (showValueAs == 4) {
                    Integer subfunc = ZDBGeneralUtil.getOptionalIntAttr(child, "subfunc", placeOfCall);
                    if (subfunc == null) {
                        subfunc = 1;
                    }
                    zaViewColFuncRow.set(6, subfunc);
                } else if (showValueAs == 5 || showValueAs == 7 || showValueAs == 13) {
                    Integer level = ZDBGeneralUtil.getOptionalIntAttr(child, "lvl", placeOfCall);
                    if (level == null) {
                        level = 1;
                    }
                    zaViewColFuncRow.set(7, level);
                }
                dao.addRow(zaViewColFuncRow);
                if (showValueAs == 8) {
                    Row zaMovingCalcRow = new Row("ZAMovingCalc");
                    UniqueValueHolder uvhmc = (UniqueValueHolder) zaMovingCalcRow.get("ID");
                    ZDBPackageAccessUtil.generateValue("ZAMovingCalc", uvhmc);
                    zaMovingCalcRow.set(1, uvhmc);
                    zaMovingCalcRow.set(2, uvh);
                    int prev = ZDBGeneralUtil.getReqIntAttr(child, "prev", placeOfCall);
                    zaMovingCalcRow.set(3, prev);
                    int next = ZDBGeneralUtil.getReqIntAttr(child, "next", placeOfCall);
                    zaMovingCalcRow.set(4, next);
                    boolean includeNull = ZDBGeneralUtil.getReqBooleanAttr(child, "includeNull", placeOfCall);
                    zaMovingCalcRow.set(5, includeNull);
                    boolean includeCenter = ZDBGeneralUtil.getReqBooleanAttr(child, "includeCenter", placeOfCall);
                    zaMovingCalcRow.set(6, includeCenter);
                    int typeOfCalc = ZDBGeneralUtil.getReqIntAttr(child, "typeOfCalc", placeOfCall);
                    zaMovingCalcRow.set(7, typeOfCalc);
                    dao.addRow(zaMovingCalcRow);
                }

            }


            // Code 10 is an expression column. The formula text is stored as given, and its
            // instance references are rewritten elsewhere through instKeyMap and cidMapping.
            if (showValueAs == 10) {
                Row zaViewColExprRow = new Row("ZAViewColExpr");
                UniqueValueHolder uvhmc = (UniqueValueHolder) zaViewColExprRow.get("ID");
                ZDBPackageAccessUtil.generateValue("ZAViewColExpr", uvhmc);
                zaViewColExprRow.set(1, uvhmc);
                zaViewColExprRow.set(2, uvh);
                zaViewColExprRow.set(4, ZDBGeneralUtil.getAttr(child, "vinstfor", true, placeOfCall));
                zaViewColExprRow.set(3, ZDBGeneralUtil.getReqLongAttr(child, "vfsty", placeOfCall));
                dao.addRow(zaViewColExprRow);
                ZDBPackageAccessUtil.generateValue("ZAViewColExpr", uvhmc);
            }

            // The summary flags default to true when "ss" or "srs" is absent.
            boolean showSummary = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ss", placeOfCall, true);
            boolean showRowSummary = ZDBGeneralUtil.getOptionalBooleanAttr(child, "srs", placeOfCall, true);
            zaViewColInstRow.set(15, showSummary);
            zaViewColInstRow.set(18, showRowSummary);


            String displayname = ZDBGeneralUtil.getAttr(child, "pcn", false, placeOfCall);
            // The display name is checked by throwIfXSS before it is stored.
            throwIfXSS(displayname, I18NAPI.getValForRequest(req, "zrpt.chartview.chartfilter.clmname"), viewId);
            zaViewColInstRow.set(16, displayname);
            Long colId = cfId;
            // Expression columns (showValueAs 10) carry no real column and skip this check. Every
            // other column id, including null and formula ids from "cno", must be in allowedColIds
            // or the parse fails with ILLEGAL_COLUMN.
            if(showValueAs != 10 )
            {
            if (!allowedColIds.contains(colId)) {
                // Logging is wrapped so that a failure while building the message cannot replace
                // the ILLEGAL_COLUMN error thrown below.
                try{
                    LOGGER.log(Level.SEVERE, "$$VMF_DEBUG$$ illegal column found showValueAs: {0} allowedColIdsList: {1}  colId: {2} columnCount: {3}", new Object[]{showValueAs, (allowedColIds.stream().map(x -> x.toString()).collect(Collectors.joining(","))), colId, allowedColIds.size()});
                }
                catch(Exception ex){
                    LOGGER.log(Level.SEVERE, "error while printing logs  ");
                }
                throw new ZDBException(ZAErrorCodes.ILLEGAL_COLUMN, null, null, "ColId : " + colId);
            }
            }

                // A field type of 0 means "cno" holds a formula id, not a column id. The formula
                // config is copied in, its id goes to column 17, and the operation is forced to
                // AGG_FORMULA.
                if (fieldType!= null && fieldType == 0) {
                    visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
                    zaViewColInstRow.set(17, cfId);
                    zaViewColInstRow.set(4, "AGG_FORMULA");
                    
                }else if(colId != null){
                zaViewColInstRow.set(3, colId);

                Object[] colDet = ZDBCacheAPI.getConfig(parentObjId, req).getViewColDetByColId(colId);
                String odt = ZRMapUtil.getColOrigDtype(colDet);
                // A GEO operation on a Y axis over a numeric latitude/longitude column turns the
                // view type into LATLNG.
                if (axisType == ZADataConstants.YAXIS && (odt.equals("GEO_NUM") || odt.equals("DECIMAL_NUMBER")) && operation.equals("GEO")) {
                    zaViewColInstRow.set(7, "LATLNG");
                }
                // GEO on X or Y over a column that is neither GEO nor GEO_NUM needs extra geocat
                // rows tied to this instance.
                if ((axisType == ZADataConstants.XAXIS || axisType == ZADataConstants.YAXIS) && operation.equals("GEO") && !"GEO".equals(odt) && !"GEO_NUM".equals(odt)) {
                    visitElement_GeocatCol(dao, child, placeOfCall, uvh);
                }
                }

            // Validation runs only after the row is in the DataObject.
            dao.addRow(zaViewColInstRow);
                ZAOperationUtil.validateOperation(zaViewColInstRow,dbId,req);
            Integer instKey= ZDBGeneralUtil.getReqIntAttr(child, "inst", placeOfCall);
            // instKeyMap maps the client "inst" key to the generated key. X/Y columns also get a
            // self-mapping of "colId_op_vtype", e.g. "123_SUM_XAXIS". A row retyped to LATLNG no
            // longer matches XAXIS/YAXIS and gets no such entry.
            instKeyMap.put(instKey.toString(),ZDBAnalysisUtil.generateKey(zaViewColInstRow));
            if(zaViewColInstRow.get(3) !=null && (zaViewColInstRow.get(7).toString().equals("XAXIS") || zaViewColInstRow.get(7).toString().equals("YAXIS")))
            {
                instKeyMap.put(zaViewColInstRow.get(3).toString()+"_"+zaViewColInstRow.get(4).toString()+"_"+zaViewColInstRow.get(7).toString(),zaViewColInstRow.get(3).toString()+"_"+zaViewColInstRow.get(4).toString()+"_"+zaViewColInstRow.get(7).toString());
            }
            // vcInstMap is the reverse of the first instKeyMap entry, and savedInstMap maps the
            // "inst" key to the order as a string.
            vcInstMap.put(ZDBAnalysisUtil.generateKey(zaViewColInstRow),instKey.toString());
            
            savedInstMap.put(instKey.toString(), order.toString());

            Long csId = ZDBGeneralUtil.getOptionalLongAttr(child, "custbaseid", placeOfCall);
            if (csId != null) {
                // The custom sort uses the stored COLUMN_ID, which stays null for formula columns.
                // No link row is added for text-axis or group instances.
                colId = (Long) zaViewColInstRow.get("COLUMN_ID");
                csId = ZACustomSortCacheUtil.fetchCustomBaseId(csId, colId, req);
                if (csId != null && (axisType != ZADataConstants.TEXTAXIS && axisType != ZADataConstants.GROUP)) {
                    Row zaBaseToViewRow = new Row("ZACSToView");
                    zaBaseToViewRow.set(1, csId);
                    zaBaseToViewRow.set(2, uvh);
                    dao.addRow(zaBaseToViewRow);
                }
            }
            // A ZAAnalysisView row with a GRAPHTYPE must already be in the DataObject. On COMBO
            // charts, only chart types 0 to 4 on Y-axis columns are kept, and other values are
            // dropped.
            String gt = (String) dao.getFirstValue("ZAAnalysisView", "GRAPHTYPE");
            if (axisType == ZADataConstants.YAXIS && gt.equals("COMBO")) {
                Integer ct = ZDBGeneralUtil.getOptionalIntAttr(child, "ct", placeOfCall);
                Integer cst = ZDBGeneralUtil.getOptionalIntAttr(child, "cst", placeOfCall);
                if (ct != null && (ct == 0 || ct == 1 || ct == 2 || ct == 3 || ct == 4)) {
                    Row zaComboMultiYRow = new Row("ZAComboMultiY");
                    zaComboMultiYRow.set(1, zaViewColInstRow.get(1));
                    zaComboMultiYRow.set(2, ct);
                    zaComboMultiYRow.set(3, cst);
                    dao.addRow(zaComboMultiYRow);
                }
            }

            Double rangeSize = ZDBGeneralUtil.getOptionalDoubleAttr(child, "rs", placeOfCall);
            // A range size is stored only for MEACATEGORY. For other operations it is ignored.
            if(rangeSize != null && operation.equals("MEACATEGORY")){
                Row zaRangeRow = new Row("ZARange");
                zaRangeRow.set(1, uvh);
                zaRangeRow.set(2, rangeSize);
                dao.addRow(zaRangeRow);
            }
            
            // This rewrite happens after the row was added, validated and keyed, so the maps above
            // hold the keys built before the rewrite.
            if(ZDBFormulaUtil.isSysFormulaOp(operation)){
                zaViewColInstRow = getFormulaRow(parentObjId, dao, zaViewColInstRow, req);
            }
            
            // Only "zacf" child elements are read, and every other child is ignored.
            NodeList childNodes = child.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                if (childNodes.item(i) instanceof Element) {
                    Element childEl = (Element) childNodes.item(i);
                    String tagName = childEl.getTagName();
                    if (tagName.equals("zacf")) {
                        visitElement_ZACustomFormatVCI(childEl, dao, viewId, uvh, placeOfCall, order, req);
                    }

                }
            }
        }

        /**
         * With cidMapping, "inst" is resolved through instKeyMap, whose value must be an integer
         * string keying cidMapping. A non-numeric value throws NumberFormatException. Without
         * cidMapping, "cinst" is resolved through the cached view config. An unresolved instance
         * is logged and skipped.
         */
        private void visitElement_ZAViewColInstProp(Element child, HashMap vcipMap, Long viewId, ZDBRequest req, Map cidMapping, HashMap<String,String> instKeyMap,String placeOfCall) throws Exception {

            Object vcInstId;
            if (cidMapping != null) {
                String instkey= ZDBGeneralUtil.getAttr(child, "inst", false, placeOfCall);
                if(instkey == null || instKeyMap.get(instkey) == null)
                {
                    LOGGER.log(Level.SEVERE,"The cinst id {0} is not present",instkey);
                    return;
                }
                Integer cid = Integer.parseInt(instKeyMap.get(instkey));
                vcInstId = cidMapping.get(cid);
                if(vcInstId ==null)
                {
                    LOGGER.log(Level.SEVERE,"The cinst id {0} is not present",vcInstId);
                    return;
                }


            } else {
                String cinst = ZDBGeneralUtil.getAttr(child, "cinst", false, placeOfCall);
                AnalysisViewConfig ac = (AnalysisViewConfig) ZDBCacheAPI.getConfig(viewId, req);
                ac.fetchConfig();
                vcInstId = ac.getViewInst(cinst);
                if(vcInstId == null)
                {
                        LOGGER.log(Level.SEVERE,"The cinst id {0} is not present",cinst);
                    return;
                }

            }



            Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);
            Integer cs = ZDBGeneralUtil.getOptionalIntAttr(child, "cs", placeOfCall);
            String sc = ZDBGeneralUtil.getAttr(child, "sc", false, placeOfCall);
            // The criteria string is rewritten to the new instance keys before it is validated.
            String newSC = PivotUtil.getNewCritStr(sc,instKeyMap);
            newSC = PivotUtil.validatePvtCriteria(newSC,instKeyMap);
            Row zavcPropRow = new Row("ZAVCIProp");
            zavcPropRow.set(1, vcInstId);
            // "st" and "cs" are set only when present. A later property for the same instance
            // replaces the earlier one in vcipMap.
            if (st != null) {
                zavcPropRow.set(2, st);
            }
            if(cs != null) {
                zavcPropRow.set(4, cs);
            }
            zavcPropRow.set(3, newSC);
            vcipMap.put(vcInstId, zavcPropRow);
        }
        private void visitElement_ZAStringCriteria(Element child, DataObject dao , Long viewId, ZDBRequest req, String placeOfCall) throws Exception {

            String criteria = ZDBGeneralUtil.getAttr(child, "criteria", false, placeOfCall);
            // Absent or blank criteria leave any existing row as it is. At most one
            // ZDBStringCriteria row is kept, and new criteria overwrite its column 3.
            if(criteria!=null && !criteria.trim().equals("")){
                Row ZDBStringCriteria =dao.getRow("ZDBStringCriteria");
                if(ZDBStringCriteria==null){
                    ZDBStringCriteria=new Row("ZDBStringCriteria");
                    UniqueValueHolder uvh = (UniqueValueHolder) ZDBStringCriteria.get(1);
                    ZDBPackageAccessUtil.generateValue("ZDBStringCriteria", uvh);
                    ZDBStringCriteria.set(1,uvh.getValue());
                    ZDBStringCriteria.set(2,viewId);
                    ZDBStringCriteria.set(3,criteria);
                    dao.addRow(ZDBStringCriteria);
                }else{
                  ZDBStringCriteria.set(3,criteria);
                }
            }
        }

    
    }
}
