package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.ZDBDElement;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.adventnet.zoho.za.timeline.ZRTimelineColFetcher;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZADOParser implements ZAConstants, ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes,
        ZRVariableConstants, ZADataConstants, ZDBMetaDataConstants
{
    private static final Logger LOGGER = Logger.getLogger(ZADOParser.class.getName());

    /**
     * Each visitElement_ method turns one XML element into rows added to the given DataObject;
     * none of them commits anything.
     */
    public static class DOParser
    {

        /**
         * Copies every key of the JSON "value" attribute into its own widget key/value row for the
         * view.
         */
        private void configParseZAWidgetKeyValue(DataObject dao, Long viewId, Element element) throws Exception
        {
            JSONObject keyValueJSON = ZDBGeneralUtil.getAttrAsJSONObject(element, "value", false, null);
            Iterator<String> keys = keyValueJSON.keys();
            while(keys.hasNext()){
                String key =  keys.next();
                String value = keyValueJSON.getString(key);
                // Null values are dropped, except the annotation text key, which is stored as an
                // empty string so it still gets a row.
                if(value==null){
                    if("notes.chartValues.annotation.text".equals(key)){
                        value = "";
                    }
                    else{
                        continue;
                    }
                }
                dao.addRow(ZDBMetaDataUtil.createZAWidgetKeyValue(viewId, key, value));
            }
        }

        // timeline component properties
        protected void visitElement_ZRTimelineComp(Element child, DataObject dao, Long viewId, String placeOfCall, ZDBRequest req) throws Exception
        {
            String dvl = ZDBGeneralUtil.getAttr(child, "dvl", false, placeOfCall);
            String nr = ZDBGeneralUtil.getAttr(child, "nr", false, placeOfCall);
            String selval = ZDBGeneralUtil.getAttr(child, "selval", false, placeOfCall);
            String dispselval = ZDBGeneralUtil.getAttr(child, "dispselval", false, placeOfCall);
            String lbl = ZDBGeneralUtil.getAttr(child, "lbl", false, placeOfCall);
            String pc = ZDBGeneralUtil.getAttr(child, "pc", false, placeOfCall);
            Integer cai = ZDBGeneralUtil.getOptionalIntAttr(child, "cai", placeOfCall);
            Integer position = ZDBGeneralUtil.getOptionalIntAttr(child, "position", placeOfCall);
            Integer comptype = ZDBGeneralUtil.getReqIntAttr(child, "ct", placeOfCall);
            String isall = ZDBGeneralUtil.getAttr(child, "isall", false, placeOfCall);
            String isrel = ZDBGeneralUtil.getAttr(child, "isrel", false, placeOfCall);
            String dr = ZDBGeneralUtil.getAttr(child, "dr", false, placeOfCall);
            Row tlRow = new Row("ZRTimelineDet");
            tlRow.set(1, viewId);
            tlRow.set(3, dvl);
            tlRow.set(4, nr);
            tlRow.set(7, selval);
            tlRow.set(8, dispselval);
            tlRow.set(5, pc);
            tlRow.set(6, cai);
            tlRow.set(2, lbl);
            tlRow.set(9, position);
            tlRow.set(10, comptype);
            tlRow.set(11, isall);
            tlRow.set(12,dr);
            tlRow.set(13,isrel);
            dao.addRow(tlRow);
        }

        /**
         * Applies a timeline value to the view's criteria. The criteria text, operator and type
         * come from the element's attributes, or from the dashboard's timeline rows when the
         * default UF parameter is set.
         */
        protected void visitElement_ZRTimelineValue(Element child, DataObject dao, Long viewId,Boolean isNewView, String placeOfCall, ZDBRequest req,Long dbId) throws Exception
        {
            // In this mode the element's attributes are ignored entirely.
            if(ZDBExportUtil.getDefaultUFParam(req))
            {
                appendZRTimelineValueInDataObject(req,dao,viewId,dbId);
                return;
            }
            String criteria = ZDBGeneralUtil.getAttr(child, "cr", true, placeOfCall);
            String displayCriteria = ZDBGeneralUtil.getAttr(child, "dcr", true, placeOfCall);
            String aot = ZDBGeneralUtil.getAttr(child, "aot", true, placeOfCall);
            String op = ZDBGeneralUtil.getAttr(child, "op", true, placeOfCall);
            Integer st = ZDBGeneralUtil.getReqIntAttr(child, "st", placeOfCall);
            ZDBDElement elem = (ZDBDElement) req.getAttribute("CURRENT_DASHBOARD_ELEM");
            Long tlcolMapId ;
            // Inside a dashboard, the element's timeline column mapping takes precedence over the
            // "tlcolmapid" attribute.
            if(elem!=null)
            {
                tlcolMapId= elem.getTLColumnMapping();
            }
            else
            {
                tlcolMapId= ZDBGeneralUtil.getOptionalLongAttr(child, "tlcolmapid", placeOfCall);
            }
            validateNAppendTimelineValueToZACriteria(viewId,dao,criteria,displayCriteria,aot,op,st,tlcolMapId,req,dbId,isNewView);
        }

        /**
         * Builds the timeline criteria from the dashboard's stored timeline row instead of from
         * element attributes. It does nothing when the dashboard element does not apply global
         * filters.
         */
        protected void appendZRTimelineValueInDataObject(ZDBRequest req,DataObject dao,Long viewId,Long dbId)throws Exception
        {
            ZDBDElement elem = (ZDBDElement) req.getAttribute("CURRENT_DASHBOARD_ELEM");
            boolean isApplyDashVMFilter =  elem.isApplyDashGlobalFilters();
            if(!isApplyDashVMFilter)
            {
                return;
            }
            Long dashboardID = (Long) req.getAttribute("__REQ_CONOBJID");
            Criteria crit = new Criteria(new Column("ZRTimelineDet","DASHBOARDID"), dashboardID, 0);
            // Dashboard timeline rows are appended only once per DataObject. If rows for this
            // dashboard ID are already present, the load is skipped.
            if(!dao.getRows("ZRTimelineDet", crit).hasNext())
            {
                appendTLRowsToDoForDashView(dao,dashboardID,viewId,req);
            }
            // Only the first timeline row is used, and its column 3 supplies both the criteria and
            // the display criteria.
            Row tlRow = dao.getRow("ZRTimelineDet");
            if(tlRow==null)
            {
                return;
            }
            String criteria = (String)tlRow.get(3);
            String displayCriteria = criteria;
            // These are the absolute defaults. Criteria text starting with "R " switches them to
            // PF with type 100.
            String aot ="ABSDATECATEGORICAL";
            String op = "ABS";
            Integer st = 107;
            // relative criteria
            if(criteria!=null && criteria.startsWith("R "))
            {
                op="PF";
                st=100;
            }
            Long tlcolMapId= elem.getTLColumnMapping();
            validateNAppendTimelineValueToZACriteria(viewId,dao,criteria,displayCriteria,aot,op,st,tlcolMapId,req,dbId,false);
        }

        /**
         * Writes the timeline criteria onto the criteria row for the mapped date column. It is a
         * no-op when there is no timeline row or no such criteria row, and then ZADFILTER_APPLIED
         * stays unset.
         */
        protected void validateNAppendTimelineValueToZACriteria(Long viewId,DataObject dao,String criteria,String displayCriteria,String aot,String op,Integer st,Long tlcolMapId,ZDBRequest req,Long dbId,boolean isNewView)throws Exception
        {
            ZRTimelineColFetcher tl = new ZRTimelineColFetcher(viewId,req,dao);
            Row zaCritRow = tl.getCrRowForAssDtCol(tlcolMapId,viewId,dao,dbId,req,isNewView);
            Row tlRow = dao.getRow("ZRTimelineDet");
            if(tlRow==null || zaCritRow==null)
            {
                return;
            }
            req.setAttribute("ZADFILTER_APPLIED",Boolean.TRUE);
            zaCritRow.set(6, criteria);
            zaCritRow.set(7,displayCriteria);
            zaCritRow.set(4,aot);
            zaCritRow.set(5,op);
            zaCritRow.set(9 ,st);
            // Column 12 is 8 when the criteria match the default timeline and 7 otherwise.
            zaCritRow.set(12,Integer.valueOf(ZAVMFilterDataUtil.isDefaultTimeLineCriteria(tlRow,zaCritRow)?8:7));
            ZDBContentCacheAPI.setDynCritType(zaCritRow, 3, req);
            // IS_TEMP is set before the row is added and validated, so validateOperation sees it.
            req.setAttribute("IS_TEMP",true);
            dao.addRow(zaCritRow);
            // Validation runs after the row is in the DataObject.
            ZAOperationUtil.validateOperation(zaCritRow, dbId, req);
        }

        protected void visitElement_ZDBDBObjectProps(DataObject dao, Long viewId, String propKey, String propValue) throws Exception
        {
            Row dbobjprop = new Row("ZDBDBObjectProps");
            dbobjprop.set(1, viewId);
            dbobjprop.set(2, propKey);
            dbobjprop.set(3, propValue);
            dao.addRow(dbobjprop);
        }

        /**
         * "k" goes through getAttr, but "v" is read straight from the DOM. Per DOM, a missing "v"
         * gives an empty string, not null.
         */
        protected void visitElement_ZRThemeProp(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall) throws Exception
        {
            String propKey = ZDBGeneralUtil.getAttr(child, "k", false, placeOfCall);
            String propValue = child.getAttribute("v");
            visitElement_ZDBDBObjectProps(dao, viewId, propKey, propValue);
        }

        /**
         * Only "compactIndent" with value 1, 2 or 3 is stored. Any other key or value is dropped
         * without error.
         */
        protected void visitElement_ZACompactPivotProp(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall) throws Exception{
            String propKey = ZDBGeneralUtil.getAttr(child, "k", false, placeOfCall);
            String propValue = ZDBGeneralUtil.getAttr(child, "v", false, placeOfCall);
            if(propKey.equals("compactIndent") && (propValue.equals("1")||propValue.equals("2")||propValue.equals("3"))){
                visitElement_ZDBDBObjectProps(dao, viewId, propKey, propValue);
            }
        }

        /**
         * Adds a show-total-as row for each "zavcitotalfunc" child whose instance key is known.
         * Other child tags are ignored.
         */
        protected void visitElement_ZAShowTotalAs(Element child, DataObject dao, Long viewId, Map cidMapping, HashMap<String, String> instKeyMap, ZDBRequest req, String placeOfCall) throws Exception
        {
            NodeList childNodes = child.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                if (childNodes.item(i) instanceof Element)
                {
                    Element childEl = (Element) childNodes.item(i);

                    String tagName = childEl.getTagName();
                    if (tagName.equals("zavcitotalfunc"))
                    {
                        String instKey = ZDBGeneralUtil.getAttr(childEl, "instkey", true, placeOfCall);

                        String oper = ZDBGeneralUtil.getAttr(childEl, "oper", true, placeOfCall);

                        // Unknown instance keys and the "ACTUAL" operation produce no row.
                        if (instKeyMap.get(instKey) != null && !oper.equals("ACTUAL"))
                        {
                                String type = ZDBGeneralUtil.getAttr(childEl, "type", true, placeOfCall);

                                Row showTotalAsRow = new Row("ZAShowTotalAsInst");
                                // instKeyMap holds numeric strings. Each is parsed to an Integer
                                // to look up the column id in cidMapping, so a non-numeric value
                                // throws NumberFormatException.
                                Object viewColId = cidMapping.get(Integer.parseInt(instKeyMap.get(instKey)));
                                showTotalAsRow.set(2, viewColId);
                                showTotalAsRow.set(4,oper);
                                showTotalAsRow.set(3,Integer.parseInt(type));
                                dao.addRow(showTotalAsRow);
                        }
                    }
                }
            }
        }

        /**
         * Updates the first existing pivot properties row in place instead of adding one. That row
         * must already be in the DataObject.
         */
        protected void visitElement_ZAPivotViewProps(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall) throws Exception
        {

            String rowSubTotal = ZDBGeneralUtil.getAttr(child, "rs", false, placeOfCall);
            String rowGrandTotal = ZDBGeneralUtil.getAttr(child, "rg", false, placeOfCall);
            String columnSubTotal = ZDBGeneralUtil.getAttr(child, "cs", false, placeOfCall);
            String columnGrandTotal = ZDBGeneralUtil.getAttr(child, "cg", false, placeOfCall);
            Row pivotViewPropRow=dao.getFirstRow("ZAPivotViewProps");
            pivotViewPropRow.set(1,viewId);
            // All four totals flags must be integer strings. Note the order: column subtotal goes
            // to 2, row subtotal to 3, column grand total to 4, row grand total to 5.
            pivotViewPropRow.set(2,Integer.parseInt(columnSubTotal));
            pivotViewPropRow.set(3,Integer.parseInt(rowSubTotal));
            pivotViewPropRow.set(4,Integer.parseInt(columnGrandTotal));
            pivotViewPropRow.set(5,Integer.parseInt(rowGrandTotal));
        }

        /**
         * Adds one conditional format row for a row/column/data instance triple, then one
         * condition row for each "zacond" child.
         */
        protected void visitElement_ZACondFormat(Element child, DataObject dao, Long viewId, Map cidMapping, HashMap<String, String> instKeyMap, ZDBRequest req, String placeOfCall) throws Exception
        {
            String rowInst = ZDBGeneralUtil.getAttr(child, "rv", true, placeOfCall);
            String colInst = ZDBGeneralUtil.getAttr(child, "cv", true, placeOfCall);
            String dataInst = ZDBGeneralUtil.getAttr(child, "dv", true, placeOfCall);
            Object rowVciInstId = null;
            Object colVciInstId = null;
            Object dataVciInstId = null;
            NodeList childNodes = child.getChildNodes();
            // The literal string "null" marks an absent axis. A named row or column instance
            // missing from instKeyMap skips the whole format.
            if (!rowInst.equals("null") && instKeyMap.get(rowInst)==null )
            {
                return;
            }
            if (!colInst.equals("null") && instKeyMap.get(colInst)==null )
            {
                return;
            }
            // Without cidMapping all three ids stay null and the data-instance check is skipped.
            if (cidMapping != null)
            {
                rowVciInstId = instKeyMap.get(rowInst) == null ? null : cidMapping.get(Integer.parseInt(instKeyMap.get(rowInst)));
                colVciInstId = instKeyMap.get(colInst) == null ? null : cidMapping.get(Integer.parseInt(instKeyMap.get(colInst)));
                dataVciInstId = instKeyMap.get(dataInst) == null ? null : cidMapping.get(Integer.parseInt(instKeyMap.get(dataInst)));

                if (dataVciInstId == null)
                {
                    LOGGER.log(Level.SEVERE, "The cinst id {0} is not present",dataVciInstId);
                    return;
                }
            }
            Row condFormatRow = new Row("ZACondFormat");
            // The generated key holder is taken before the row is added, so each condition child
            // can reference this format row.
            UniqueValueHolder uvhCond = (UniqueValueHolder) condFormatRow.get(1);
            condFormatRow.set(2, rowVciInstId);
            condFormatRow.set(3, colVciInstId);
            condFormatRow.set(4, dataVciInstId);
            dao.addRow(condFormatRow);
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                if (childNodes.item(i) instanceof Element)
                {
                    Element childEl = (Element) childNodes.item(i);
                    String tagName = childEl.getTagName();

                    if (tagName.equals("zacond"))
                    {
                        visitElement_ZACondList(childEl, dao, uvhCond, viewId, placeOfCall, req);
                    }
                }
            }
        }

        /**
         * Adds one condition row linked to the parent format through uvh. Format, KPI and
         * text-function rows are reused when an identical one exists and created otherwise.
         */
        protected void visitElement_ZACondList(Element child, DataObject dao, UniqueValueHolder uvh, Long viewId, String placeOfCall, ZDBRequest req) throws Exception
        {
            String condition = ZDBGeneralUtil.getAttr(child, "cond", true, placeOfCall);
            String formatValue = ZDBGeneralUtil.getAttr(child, "fv", true, placeOfCall);
            // Colours are upper-cased before the reuse lookup, so "ff0000" and "FF0000" map to the
            // same format row.
            String fontCol = ZDBGeneralUtil.getAttr(child, "ftd", true, placeOfCall).toUpperCase();
            String bgCol = ZDBGeneralUtil.getAttr(child, "bgd", true, placeOfCall).toUpperCase();
            Object textAlign = ZDBGeneralUtil.getAttr(child, "ta", false, placeOfCall);
            Object kpi = ZDBGeneralUtil.getAttr(child, "kpi", false, placeOfCall);
            Object kpiIcon = null, iconCol=null,  iconOpt=null, iconPlacement=null, iconAlign=null, uvhKpi=null;
            Object textFunc = ZDBGeneralUtil.getAttr(child, "tf", false, placeOfCall);
            Object textPrefix=null, textReplacement=null, textSuffix=null, uvhText=null;
            boolean textBold=false, textItalic=false;
            boolean isConfigModified=false;
            // Column 7 of the first ZDBDBObject row is used as the database id that scopes all
            // created config rows. Such a row must be present.
            Long dbID=(Long)dao.getFirstRow("ZDBDBObject").get(7);
            
            if(kpi!=null){
                JSONObject obj = new JSONObject((String)kpi);
                kpiIcon = ZDBGeneralUtil.optString(obj, "kpiIcon");
                iconCol = ZDBGeneralUtil.optString(obj, "iconColor");
                iconOpt = ZDBGeneralUtil.optString(obj, "iconOption");
                iconPlacement = obj.optBoolean("iconPlacement");
                iconAlign = ZDBGeneralUtil.optString(obj, "iconAlign");
            }
            if(textFunc!=null){
                JSONObject obj = new JSONObject((String)textFunc);
                textPrefix = ZDBGeneralUtil.optString(obj, "textPrefix");
                textReplacement = ZDBGeneralUtil.optString(obj, "textReplacement");
                textSuffix = ZDBGeneralUtil.optString(obj, "textSuffix");
                textBold = obj.optBoolean("textBold");
                textItalic = obj.optBoolean("textItalic");
            }
            
            String reqKey="PVT_CF_"+dbID;
            // A pivot format criteria row stamped with the current time is added only when the
            // request has no PVT_CF_<dbId> attribute and the stored modified time is -1.
            if(req.getAttribute(reqKey)==null && ZACondFormUtil.getModifiedTime(dbID)==-1){
                Row zaPivotFormatCriteria = new Row("ZAPivotFormatCriteria");
                zaPivotFormatCriteria.set(1, dbID);
                zaPivotFormatCriteria.set(2, System.currentTimeMillis());
                dao.addRow(zaPivotFormatCriteria);
            }
         
            // Existing config rows are appended first so the reuse lookups below can find them.
            ZACondFormUtil.appendDaoForReusability(dao, dbID, req);
            Row formatRow = ZACondFormUtil.reuseFormatRow(dao, fontCol, bgCol, textAlign, dbID);
            Object uvhFormat=null;
            if(formatRow!=null){
                uvhFormat = formatRow.get(1);
            }else{
                formatRow = new Row("ZAFormatTable");        
                uvhFormat = formatRow.get(1);
                formatRow.set(2,bgCol);
                formatRow.set(3,fontCol);
                formatRow.set(5,textAlign);
                formatRow.set(4,dbID);
                
                dao.addRow(formatRow);
                isConfigModified=true;
            }

            if(kpi!=null){
                Row kpiRow = ZACondFormUtil.reuseKpiRow(dao, kpiIcon, iconCol,  iconOpt, iconPlacement, iconAlign);
                if(kpiRow!=null){
                    uvhKpi = kpiRow.get(1);
                }else{
                    kpiRow = new Row("ZAKPICondFormat");
                    uvhKpi = kpiRow.get(1);
                    kpiRow.set(2,kpiIcon);
                    kpiRow.set(3, iconCol);
                    kpiRow.set(4, iconOpt);
                    kpiRow.set(5, iconPlacement);
                    kpiRow.set(6, iconAlign);
                    kpiRow.set(7, dbID);
                    dao.addRow(kpiRow);
                    isConfigModified=true;
                }
            }
            
            if(textFunc!=null){
                Row textFuncRow = ZACondFormUtil.reuseTextFuncRow(dao, textPrefix, textReplacement, textSuffix, textBold, textItalic);
                if(textFuncRow!=null){
                    uvhText = textFuncRow.get(1);
                }else{
                    textFuncRow = new Row("ZATextFuncCondFormat");
                    uvhText = textFuncRow.get(1);
                    textFuncRow.set(2, textPrefix);
                    textFuncRow.set(3, textReplacement);
                    textFuncRow.set(4, textSuffix);
                    textFuncRow.set(5,textBold);
                    textFuncRow.set(6,textItalic);
                    textFuncRow.set(7, dbID);
                    dao.addRow(textFuncRow);
                    isConfigModified=true;
                }
            }
            
            // CONDFORMCONFIGMOD is set only when at least one new format, KPI or text-function row
            // was created.
            if(isConfigModified){
                req.setAttribute("CONDFORMCONFIGMOD", true);
            }
            
            Row condList = new Row("ZAConditionList");
            condList.set(2, uvh);
            condList.set(3,null);
            condList.set(4,null);
            condList.set(5, condition);
            condList.set(6, formatValue);
            condList.set(7, uvhFormat);
            condList.set(8, uvhKpi);
            condList.set(9, uvhText);
            dao.addRow(condList);
        }

        /**
         * Custom format for a merged axis. It is skipped when the instance key is unknown.
         */
        private void visitElement_ZACustomFormatMerged(Element child, DataObject dao, Long viewId, HashMap<String, String> instKeyMap, String placeOfCall, ZDBRequest req) throws Exception
        {
            String instKey = ZDBGeneralUtil.getAttr(child, "instkey", true, placeOfCall);
            if(!instKeyMap.containsKey(instKey)){
                return;
            }
            Row zaCustomFormat = ZACustomFormat.getZACustomFormatRow(child, viewId, placeOfCall, null, req);
            UniqueValueHolder customFormatUVH = (UniqueValueHolder) zaCustomFormat.get(1);

            dao.addRow(zaCustomFormat);
            // The merge-axis mappings are built from the DataObject after the format row has been
            // added to it.
            dao.append(ZACustomFormat.getViewColMergeAxisDO(dao,customFormatUVH));
        }

        /**
         * The order is passed as a string position to the custom format row.
         */
        private void visitElement_ZACustomFormatVCI(Element child, DataObject dao, Long viewId, UniqueValueHolder viewColInstUVH, String placeOfCall, int order, ZDBRequest req) throws Exception
        {
            Row zaCustomFormat = ZACustomFormat.getZACustomFormatRow(child, viewId, placeOfCall, Integer.toString(order), req);
            UniqueValueHolder customFormatUVH = (UniqueValueHolder) zaCustomFormat.get(1);
            Criteria cr = new Criteria(new Column("ZAViewColInst",1),viewColInstUVH,0);
            // Finds the column instance row by its key holder, so its date-type formats can be
            // applied to the new format row before it is added.
            Row vciRow = dao.getRow("ZAViewColInst",cr);

            ZACustomFormat.updateDateTypeFormatsInRow(child,vciRow,zaCustomFormat,placeOfCall);
            dao.addRow(zaCustomFormat);
            dao.addRow(ZACustomFormat.getViewColMapping(customFormatUVH, viewColInstUVH));
        }

        private void visitElement_ZACustomFormatWidget(Element child, DataObject dao, Long viewId, UniqueValueHolder widgetConfigUVH, String placeOfCall, String pos, ZDBRequest req) throws Exception
        {
            Row zaCustomFormat = ZACustomFormat.getZACustomFormatRow(child, viewId, placeOfCall, pos, req);
            UniqueValueHolder customFormatUVH = (UniqueValueHolder) zaCustomFormat.get(1);

            dao.addRow(zaCustomFormat);
            dao.addRow(ZACustomFormat.getWidgetConfigMapping(customFormatUVH, widgetConfigUVH));
        }

        private void visitElement_GeocatCol(DataObject dao, Element child, String placeOfCall, UniqueValueHolder uvh) throws Exception
        {
            // The geo role is optional and may be stored as null.
            Integer geoRole = ZDBGeneralUtil.getOptionalIntAttr(child, "grl", placeOfCall);

            Row geoDet = new Row("ZRVCGeoDetails");

            geoDet.set(1, uvh);
            geoDet.set(2, geoRole);

            dao.addRow(geoDet);
        }
    }
}
