package com.adventnet.zoho.za;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.propset.ZDBPropSet;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.vmfilter.ZDBDashBoardUFUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZADOParser implements ZAConstants,ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes, ZRVariableConstants, ZADataConstants, ZDBMetaDataConstants{
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ZADOParser.class.getName());
    public static class DOParser {
        /**
         * Filters left out of the view are kept by label, so a later filter with the same label
         * replaces an earlier one.
         */
        private HashMap<String, Row> unrelatedUfList = new HashMap<String,Row>();
        private boolean isDateInRange(String value, String origCr, boolean isTimeIncluded, ZDBRequest req) throws Exception {
            Date[] valDts = ZADOParser.getDatesFromCrit(value, isTimeIncluded, req);
            Date[] origCrDts = ZADOParser.getDatesFromCrit(origCr,  isTimeIncluded, req);
            // This is true only when the value's range lies inside the original range. Equal end
            // points count as inside. Both lookups must give a start at index 0 and an end at
            // index 1.
            if(valDts[0].before(origCrDts[0]) || valDts[1].after(origCrDts[1])){
                return false;
            }
            return true;
        }

        /**
         * Stores one chart property row per key and value pair for the view.
         */
        private void visitElement_ZAChartProp(Element child, DataObject dao, Long viewId, String placeOfCall,ZDBRequest req) throws Exception {
            Row zaChtPropRow = new Row("ZAChartProperty");
            zaChtPropRow.set(1, viewId);
            String key = ZDBGeneralUtil.getAttr(child, "k", false, placeOfCall);
            zaChtPropRow.set(2, key);
            String value = child.getAttribute("v");

            // Only these keys are passed through throwIfXSS. The localized label names the field
            // in the error message.
            if(key.equals("zr_pvt_grand_sum_label") || key.equals("zr_pvt_sum_label")) {
                throwIfXSS(value,I18NAPI.getValForRequest(req, "zrpt.za.Summary_Label"),viewId);
            }
            else if(key.equals("zr_null_value")){
                throwIfXSS(value,I18NAPI.getValForRequest(req, "zrpt.za.null_value"),viewId);
            }
            zaChtPropRow.set(3, value);
            dao.addRow(zaChtPropRow);
        }

        private void validateNR(String addontype,String nrStr,String operation,int st) throws Exception 
        {
           // Entries are checked one by one. The first failing entry throws, so later ones are not
           // checked.
           List nrs = ZAFilterUtil.getCriteriaAsList(nrStr, true);
           if(operation.equals("PF") && addontype.equals("ABSDATECATEGORICAL"))
           {
               for(int i=0;i<nrs.size();i++)
               {
                   String nr = (String)nrs.get(i);
                   // An entry with no underscore ends the whole check at once, so the entries
                   // after it are not checked.
                   int index1 = nr.indexOf("_");
                   if(index1<0)
                   {
                       return;
                   }
                   int index2 = nr.lastIndexOf("_");
                   // The text between the first and last underscore must be an int, e.g. "x_12_y"
                   // gives "12".
                   String num = nr.substring(index1+1, index2);
                   try{
                        Integer.parseInt(num);
                       
                   }   catch(NumberFormatException ne)
                   {
                       throw new ZDBException(INVALID_NUMBER_FORMAT,null,null);
                   }
               }
           }
           if(addontype.equals("NUMBER") || (addontype.equals("CATEGORICAL") && operation.equals("COUNT")))
            {
                for(int i=0;i<nrs.size();i++)
                {
                    String nr =(String)nrs.get(i);
                   // Only entries starting with "CT" are checked. After "CT " is removed the rest
                   // must be an int, e.g. "CT 5" gives 5.
                   if(nr.startsWith("CT")){
                     String num = nr.replace("CT ","");
                    try{
                        Integer.parseInt(num);
                    }
                    catch(NumberFormatException ne)
                    {   
                        nrStr = nrStr.replace(nr+",","");
                        throw new ZDBException(INVALID_NUMBER_FORMAT,null,null);          
                                       
                    }
                 }
                }
            }       
        }
            
        private void visitElement_ZDBPropertySet(Element child, DataObject dao, Long viewId, HashMap<String, String> instKeyMap, Long pvId, ZDBRequest req, String placeOfCall) throws Exception {
            NodeList childNodes = child.getChildNodes();
            // Sharing this map lets the same instance key resolve to one surrogate id across every
            // tag type in this set.
            HashMap<String, Object> instKeyVsIdMap = new HashMap<String, Object>(); // instance key vs generated id, shared by all property rows of this set
            for (int i = 0; i < childNodes.getLength(); i++) {
                // This is called for every child node, including text nodes, but only the first
                // call creates the row.
                Row zaPropertySet = getViewPropSetRow(dao);
                if(childNodes.item(i) instanceof Element){
                    Object propSetId = zaPropertySet.get(1);
                    Element childEl = (Element)childNodes.item(i);
                    String tagName = childEl.getTagName();
                    String instKey = ZDBGeneralUtil.getAttr(childEl, "id", true, placeOfCall);
                    if (!instKeyMap.containsKey(instKey)) {
                        continue; // skip elements whose instance key is not mapped
                    }
                    String propName = ZDBGeneralUtil.getAttr(childEl, "pn", true, placeOfCall);
                    String propInstKey = instKeyMap.get(instKey);
                    if (propName.equals("chart.missingValue")) {
                        // This flag is set from the property name alone, before the tag type is
                        // checked, so it is set for any tag carrying this name.
                        req.setAttribute("ShowMissingValueApplied", true);
                    }
                    if (tagName.equals("zdbd")) {
                        Object doubleInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject)dao, propInstKey, propSetId, instKeyVsIdMap);
                        Double doublePropValue = ZDBGeneralUtil.getReqDoubleAttr(childEl, "dpv", placeOfCall);
                        // The allowed radius is 0 to 5 inclusive. A value of 5.0 passes and 5.1 is
                        // rejected.
                        if(propName.equals("chart.cell.radius") && ( doublePropValue>5 || doublePropValue<0)){
                            throw new ZDBException(INVALID_CELL_RADIUS,null,null);
                        }
                        Row zdbDoubleProp = new Row("ZADoubleProp");
                        zdbDoubleProp.set(1,doubleInstID);
                        zdbDoubleProp.set(2, propName);
                        zdbDoubleProp.set(3, doublePropValue);
                        dao.addRow(zdbDoubleProp);
                    }
                    else if (tagName.equals("zdbs")) {
                        Object stringInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject)dao, propInstKey, propSetId, instKeyVsIdMap);
                        String stringPropValue = ZDBGeneralUtil.getAttr(childEl, "spv", false, placeOfCall);
                        if(stringPropValue!=null) {
                            // The label only names the field in the XSS error. Any name containing
                            // "chart.threshold" gets the threshold label, and unlisted names fall
                            // back to the null value label.
                            String errMsg = propName.equals("chart.title") ? "zrpt.za.Chart_name" : propName.equals("funnel.conversion.label") ? "zrpt.za.Conversion_Label" : 
                                propName.equals("chart.description") ? "zrpt.za.Description" : (propName.indexOf("chart.threshold")!= -1 ? "zrpt.za.threshold_name" : 
                                (propName.equals("chart.axis.label") ? "zrpt.za.Axis_label" : ( propName.equals("forecast.legendName") ? 
                                "zrpt.za.Forecast_Legend_Title" : "zrpt.za.null_value"))) ;
                            throwIfXSS(stringPropValue, I18NAPI.getValForRequest(req, errMsg), viewId);
                        } else {
                            // A missing string value is stored as an empty string, so the row is
                            // still written.
                            stringPropValue = ""; //Update empty value
                        }
                        Row zdbStringProp =new Row("ZAStringProp");         
                        zdbStringProp.set(1,stringInstID);         
                        zdbStringProp.set(2, propName);         
                        zdbStringProp.set(3, stringPropValue);         
                        dao.addRow(zdbStringProp);
                    }
                    else if (tagName.equals("zdbc")) {
                        Object colorInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject)dao, propInstKey, propSetId, instKeyVsIdMap);
                        String colorType = ZDBGeneralUtil.getAttr(childEl, "ctp", true, placeOfCall);
                        Integer startColor = ZDBGeneralUtil.getOptionalIntAttr(childEl, "sclr", placeOfCall);
                        Integer endColor = ZDBGeneralUtil.getOptionalIntAttr(childEl, "eclr", placeOfCall);
                        Row zdbColorProp =  new Row("ZAColorProp");
                        zdbColorProp.set(1,colorInstID);
                        zdbColorProp.set(2,propName);
                        zdbColorProp.set(3,colorType);
                        zdbColorProp.set(4,startColor);
                        zdbColorProp.set(5,endColor);
                        dao.addRow(zdbColorProp);
                    }
                    else if (tagName.equals("zdbf")) {
                        Object fontInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject)dao, propInstKey, propSetId, instKeyVsIdMap);
                        String fontName = ZDBGeneralUtil.getAttr(childEl, "fn", true, placeOfCall);
                        Integer fontSize = ZDBGeneralUtil.getOptionalIntAttr(childEl, "fs", placeOfCall);
                        String fontStyle = ZDBGeneralUtil.getAttr(childEl, "fsl", true, placeOfCall);
                        Integer fontColor = ZDBGeneralUtil.getOptionalIntAttr(childEl, "clr", placeOfCall);
                        Row zdbFontProp =new Row("ZAFontProp");
                        zdbFontProp.set(1,fontInstID);
                        zdbFontProp.set(2,propName);
                        zdbFontProp.set(3,fontName);
                        zdbFontProp.set(4,fontSize);
                        zdbFontProp.set(5,fontStyle);
                        zdbFontProp.set(6,fontColor);
                        dao.addRow(zdbFontProp);
                    }
                    else if (tagName.equals("zdbm")) {
                        Object multiInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject)dao, propInstKey, propSetId, instKeyVsIdMap);
                        String multiPropValue = ZDBGeneralUtil.getAttr(childEl, "mpv", false, placeOfCall);
                        // A missing multi value is stored as "-NA-". Column 1 is left unset here.
                        multiPropValue = multiPropValue == null ? "-NA-" : multiPropValue;
                        Row zdbMultiProp =new Row("ZAMultiValueProp");
                        zdbMultiProp.set(2,multiInstID);
                        zdbMultiProp.set(3,multiPropValue);
                        zdbMultiProp.set(4, propName);
                        dao.addRow(zdbMultiProp);
                    }
                    else if (tagName.equals("zdbt")) {
                        Object propInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject) dao, propInstKey, propSetId, instKeyVsIdMap);
                        String aot = ZDBGeneralUtil.getAttr(childEl, "aot", true, placeOfCall);
                        String op = ZDBGeneralUtil.getAttr(childEl, "op", true, placeOfCall);
                        Long colId = ZDBGeneralUtil.getOptionalLongAttr(childEl, "cno", placeOfCall);
                        Long fColId = ZDBGeneralUtil.getOptionalLongAttr(childEl, "fno", placeOfCall);
                        Row zaTholdRow = new Row("ZATholdInst");
                        zaTholdRow.set(1, propInstID);
                        zaTholdRow.set(2, propName);
                        zaTholdRow.set(6, aot);
                        zaTholdRow.set(5, op);
                        // A column id takes precedence. The fno value is stored only when cno is
                        // absent, and it may itself be null.
                        if (colId != null) {
                            zaTholdRow.set(3, colId);
                        } else {
                            zaTholdRow.set(4, fColId);
                        }
                        dao.addRow(zaTholdRow);
                    }
                }
            }
        }
        Row viewPropSetRow = null;
        /**
         * Only one ZAPropertySet row is made per parser instance, and every property set visited
         * shares it. The ZAAnalysisView row must already be in the data object, because its id is
         * copied into column 3.
         */
        private Row getViewPropSetRow(DataObject data) throws DataAccessException {
            if(viewPropSetRow== null){
                Object viewId = data.getFirstValue("ZAAnalysisView",1);
                viewPropSetRow = new Row("ZAPropertySet");
                viewPropSetRow.set(3,viewId);
                data.addRow(viewPropSetRow);
            }
            return viewPropSetRow;
        }

        public void appendZRTLRowsToDoForDashView(DataObject dao,Long dashObjId,Long viewId,ZDBRequest req) throws Exception {
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashObjId, req);
            // The config is fetched before its TL rows are read. The other TL method reads them
            // without fetching.
            vc.fetchConfig(req);
            dao.append(vc.getTLDO());
        }
        
        public void appendVMFRowsToDoForDashView(DataObject dao,Long dashObjId,Long viewId, Long configId, ZDBRequest req) throws Exception {
            Long startTime  = System.currentTimeMillis();
            DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashObjId, req);
            Iterator<Row>ite = dvc.getVMFDo(req).getRows("ZAVMFilters");
            JSONObject rptLvlMap = ZDBDashBoardUFUtil.checkAndGetRptLvlVMFilterMap(configId, dvc, req);
            while(ite.hasNext()){ 
                Row vmfRow = ite.next();
                String labelName = (String) vmfRow.get(10);
                // When there is no report level map, every filter goes to the left-out list.
                if(rptLvlMap.length() < 1) {
                    unrelatedUfList.put(vmfRow.get(10).toString(), vmfRow);
                    continue;
                }
                // getString throws JSONException when the map is not empty but has no entry for
                // this label.
                JSONObject ufDetails = new JSONObject(rptLvlMap.getString(labelName));
                if(!ufDetails.getBoolean("enabled")){ 
                    unrelatedUfList.put(vmfRow.get(10).toString(), vmfRow);
                    continue;
                }
                // The column id is adjusted before the relation check, so the check sees the
                // modified row.
                ZAVMFilterDataUtil.modifyVMFRowColIdIfNeeded(vmfRow, dvc.getvmfMapDO(), req, rptLvlMap, dao, true); 
                
                if(ZRRelUtil.isRowAllowedToAddInView(req,null,viewId,vmfRow)){
                    dao.addRow(vmfRow);
                    // The relation criteria row is added only together with its filter row.
                    Row vmfRelRow = ZDBDoUtil.getFirstRow("ZAVMFiltersRelCriteria", 2, vmfRow.get(1), dvc.getVmfRelDO());
                    if(vmfRelRow != null){
                        dao.addRow(vmfRelRow);
                    }
                }
                else{
                    unrelatedUfList.put(vmfRow.get(10).toString(), vmfRow);
                }
            }
            Long endTime  = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "$$VMFDEBUG4$$ completed adding saved user filters to the inner view end time : ${0} and total time : ${1}",
                                   new Object[]{endTime, (endTime - startTime)});
        }
        
        public void appendTLRowsToDoForDashView(DataObject dao,Long dashObjId,Long viewId,ZDBRequest req) throws Exception {
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashObjId, req);
            dao.append(vc.getTLDO());
        }
        HashMap colIdVsDrill  = null;
        private void visitElement_ZAChartDrillDown(Element child, DataObject dao, Long viewId,ZDBRequest req,String placeOfCall) throws Exception {
            String drillDet = ZDBGeneralUtil.getAttr(child, "drl", true, placeOfCall);
            Type token = new TypeToken<Collection<Map<String,String>>>(){}.getType();
            Gson gson = new GsonBuilder().create();
            List<Map> drillList = gson.fromJson(drillDet, token);
            // One map serves every drill element this parser visits, so entries pile up across
            // calls and the whole map is put on the request each time, even when the list is
            // empty.
            if(colIdVsDrill == null){ colIdVsDrill = new HashMap(); }
            if(!drillList.isEmpty()){
                // A single row and ID are made before the loop. Each pass sets the same fields
                // again, and the row is added once after the loop, so it holds the values of the
                // last list entry.
                Row drillDownRow = new Row("ZDBDrillDown");
                UniqueValueHolder uvh  = (UniqueValueHolder)drillDownRow.get("ID");
                ZDBPackageAccessUtil.generateValue("ZDBDrillDown", uvh);
                for(Map drillEl:drillList){
                     // Long.parseLong throws NumberFormatException if any of the id fields is
                     // missing or not numeric, and that aborts the whole parse.
                     Long colId = Long.parseLong( (String)drillEl.get("COLUMN_ID"));
                     String aot = (String)drillEl.get("ADDONTYPE");
                     String oper = (String)drillEl.get("OPERATION");
                     Long colIdDrill = Long.parseLong( (String)drillEl.get("DRILL_COLID"));
                     String aotDrill = (String)drillEl.get("DRILLCOL_ADDONTYPE");
                     String operDrill = (String)drillEl.get("DRILLCOL_OPERATION");
                     String colDispName = (String)drillEl.get("COL_DISPNAME");
                     String drillColDispName = (String)drillEl.get("DRILLCOL_DISPNAME");
                     Long parOBJID = Long.parseLong((String)drillEl.get("PARENT_OBJID"));
                     Long drillParOBJID = Long.parseLong((String)drillEl.get("DRILLCOL_PARENTOBJID"));
                     
                     drillDownRow.set(1, uvh);
                     drillDownRow.set(2, colId);
                     drillDownRow.set(4,  aot);
                     drillDownRow.set(5, oper);
                     drillDownRow.set(3, colIdDrill);
                     drillDownRow.set(6, aotDrill);
                     drillDownRow.set(7,  operDrill);
                     drillDownRow.set(8, viewId);
                     List drillDetails = new ArrayList();
                     drillDetails.add(colDispName);//NO I18N
                     drillDetails.add(drillColDispName);//NO I18N
                     drillDetails.add(parOBJID);//NO I18N
                     drillDetails.add(drillParOBJID);//NO I18N
                     // The key joins the column id and the operation text, e.g. column 12 with
                     // "SUM" gives "12SUM". A later entry with the same pair replaces the earlier
                     // details.
                     colIdVsDrill.put(colId+oper, drillDetails);
                    }
                    dao.addRow(drillDownRow);
                 }
                 req.setAttribute("colVsDrill",colIdVsDrill);
            
        }
        /**
         * These are the optional request attributes copied into the drill info map.
         */
        public static final String[] DRILL_OPT_DC_KEYS = {"DCCID", "DCAOT", "DCOP", "DCTID"};//NO I18N
        private void visitElement_ZADrillDown(Element childEl, ZDBRequest req, String placeOfCall){
            String criteria = ZDBGeneralUtil.getAttr(childEl, "cr", false, placeOfCall);
            Integer level = ZDBGeneralUtil.getReqIntAttr(childEl, "lvl", placeOfCall);
            String path = ZDBGeneralUtil.getAttr(childEl, "pth", false, placeOfCall);
            String nextChartColor = ZDBGeneralUtil.getAttr(childEl, "nxtdrillChartColour", false, placeOfCall);
            Boolean isDrillByX   =  ZDBGeneralUtil.getOptionalBooleanAttr(childEl,"drlbyx",placeOfCall,false); 
            HashMap hm= new HashMap();
            hm.put("CRITERIA", criteria);
            hm.put("LEVEL", level);
            hm.put("PATH", path);
            hm.put("DRILLBYX", isDrillByX);//NO I18N
            boolean logDynDrillMsg = false;
            // The optional dynamic drill keys are copied only when they are present. Their
            // presence is logged once, however many there are.
            for(String key: DRILL_OPT_DC_KEYS){
                String val = ZDBGeneralUtil.getAttr(childEl, key, false, placeOfCall);
                if(val != null){
                    hm.put(key,val);
                    logDynDrillMsg = true;
                }
            }
            if(logDynDrillMsg){
                LOGGER.log(Level.INFO,"DynDrill Params Sent In ChartView Request");//NO I18N
            }
            // The drill details reach later steps only through these request attributes.
            req.setAttribute("DrillInfo", hm);
            req.setAttribute("nxtdrillChartColour",nextChartColor);
            req.setAttribute("ZADRILL_APPLIED", Boolean.TRUE);
            
        }
        private void visitElement_ZAWidget(Element child, DataObject dao, Long viewId, String placeOfCall, ZDBRequest req) throws Exception {
            Row zaWidget = new Row("ZAWidgetConfig");
            // The ID is generated before the row is filled, so the child property and custom
            // format rows can refer to the same holder.
            UniqueValueHolder uvh  = (UniqueValueHolder)zaWidget.get("ID");
            ZDBPackageAccessUtil.generateValue("ZAWidgetConfig", uvh);
            zaWidget.set(1,uvh);
            zaWidget.set(2,viewId);
            String pos = ZDBGeneralUtil.getAttr(child, "pos", true, placeOfCall);
            String key = ZDBGeneralUtil.getAttr(child, "key", true, placeOfCall);
            String value = ZDBGeneralUtil.getAttr(child, "value", true, placeOfCall);

            zaWidget.set(3, pos);
            zaWidget.set(4, key);
            zaWidget.set(5, value);
            
            dao.addRow(zaWidget);

            NodeList childNodes = child.getChildNodes();
            // Only "zawds" and "zacf" children are handled. Other tags are ignored.
            for(int i = 0; i < childNodes.getLength(); i++) {
                if(childNodes.item(i) instanceof Element) {
                    Element childEl = (Element) childNodes.item(i);
                    String tagName = childEl.getTagName();
                    if(tagName.equals("zawds")) {
                        configParseZAWidgetProperty(dao, uvh, childEl, placeOfCall);
                    } else if (tagName.equals("zacf")) {
                        visitElement_ZACustomFormatWidget(childEl, dao, viewId, uvh, placeOfCall, pos, req);
                    }
                }
            }
        }
        private void configParseZAWidgetProperty(DataObject dao, UniqueValueHolder uvh, Element element, String placeOfCall) throws Exception {
            JSONObject settingsJSON = ZDBGeneralUtil.getAttrAsJSONObject(element, "value", true, placeOfCall);
            String fontName = settingsJSON.optString("ff");
            Integer fontSize = ZDBGeneralUtil.getOptionalInt(settingsJSON, "fs", placeOfCall);
            String fontStyle = settingsJSON.optString("fw");
            Integer fontColor = ZDBGeneralUtil.getOptionalInt(settingsJSON, "clr", placeOfCall);
            // All four font settings are required. If any one is missing, no property row is
            // written and no error is raised.
            if((fontName.isEmpty() || fontSize == null || fontStyle.isEmpty() || fontColor == null)) {
                return;
            }
            // The text alignment is optional and stays null when it is absent.
            String textAlign = settingsJSON.optString("ta",null);
            Row settingsRow = ZDBMetaDataUtil.createZAWidgetProperty(uvh, fontName, fontSize, fontStyle, fontColor, null, textAlign);
            dao.addRow(settingsRow);
        }
        private void visitElement_ZAWidgetLayout(Element child, DataObject dao, Long viewId, String placeOfCall) throws Exception {
            Row zaWidgetLayout = new Row("ZAWidgetLayout");
            zaWidgetLayout.set(1,viewId);
            Integer layout = ZDBGeneralUtil.getOptionalIntAttr(child, "layout", placeOfCall);
            // A missing layout attribute defaults to 1.
            if(layout == null) {
                layout = 1;
            }
            zaWidgetLayout.set(2, layout);
            dao.addRow(zaWidgetLayout);
        }
    }
}
