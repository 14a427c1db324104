package com.adventnet.zoho.za;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.reports.variable.ZRVariableConstants;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Parsing helpers that turn request XML into data objects, plus the nested DOParser
// that walks the view elements.
public class ZADOParser implements ZAConstants, ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes, ZRVariableConstants, ZADataConstants, ZDBMetaDataConstants {

    private static final Logger LOGGER = Logger.getLogger(ZADOParser.class.getName());
    
    private static final Map<String, int[]> NULL_CHECK_COLS = Collections
            .unmodifiableMap(new HashMap<String, int[]>() {
                {
                    put("ZAViewColInst", new int[] {
                        4, 6, 7
                    });
                    put("ZACriteria", new int[] {
                        5, 4
                    });
                }
            });
    
    /**
     * Per-table arrays of five column indexes, wrapped unmodifiable so this shared state cannot
     * change after class init.
     */
    private static final Map<String, int[]> TYPE_VS_CONF_MAP;
    static {
        HashMap<String, int[]> tempMap = new HashMap<>();
        tempMap.put("ZACriteria", new int[] { 5, 3, 13, 1, 4 });
        tempMap.put("ZAVMFilters", new int[] { 5, 3, 21, 1, 4});
        tempMap.put("ZAViewColInst", new int[] { 4, 3, 17, 0, 6});
        
        TYPE_VS_CONF_MAP = Collections.unmodifiableMap(tempMap);
    }

    public static void getOtherPropIndexes(DataObject dao, HashMap<String, String> vcInstMap, HashMap<String, String> instKeyMap, HashMap<String, String> savedInstMap, ZDBRequest req, Long objId) throws DataAccessException, Exception {
        String viewId = objId.toString();
        HashMap<String, HashMap<String, HashMap<String, String>>> viewIdvsMap = (HashMap<String, HashMap<String, HashMap<String, String>>>) req.getAttribute("KEYMAPS");
        // A second call for the same view in one request is a no-op, and the maps passed in are
        // left unfilled.
        if (viewIdvsMap != null && viewIdvsMap.containsKey(viewId)) {
            return;
        }
        preProcessInputDO(dao, req);
        Row dbobjRow = dao.getFirstRow("ZDBDBObject");
        Integer viewType = (Integer) dbobjRow.get(5);
        if (viewType.intValue() == 2) {
            Object[] dataArray = ZDBAnalysisUtil.getDOAsArray(dao);
            int yRowsLen = 0;
            List <Row> yRows = new ArrayList<>();
            if (dataArray[1] != null && dataArray[1] instanceof List) {
                yRows = (List<Row>)dataArray[1];
                yRowsLen = yRows.size();
            } else if (dataArray[1] != null) {
                yRowsLen = 1;
            }

            // With only an x row, its key is stored with a "-" prefix in both directions. For
            // example, genKey "k" gives vcInstMap "-k" to "-" plus the ref key, and instKeyMap the
            // reverse.
            if (dataArray[1] == null && dataArray[0] != null) {
                Row xRow = (Row) dataArray[0];
                String genKey = ZDBAnalysisUtil.generateKey(xRow);
                String instKey = "-" + ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap, genKey);
                vcInstMap.put("-"+genKey, instKey);
                instKeyMap.put(instKey, "-"+genKey);
            } else if (dataArray[0] == null && yRowsLen == 1) {
                Row yRow = (Row) dataArray[1];
                String genKey = ZDBAnalysisUtil.generateKey(yRow);
                String instKey = "-" + ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap, genKey);
                vcInstMap.put("-"+genKey, instKey);
                instKeyMap.put(instKey, "-"+genKey);
            }
            ZDBAnalysisUtil.setMultiYIndexes(dao, req, vcInstMap, objId.toString());
            HashMap<String, HashMap<String, ArrayList<String>>> viewIdVsMultiYKey = (HashMap<String, HashMap<String, ArrayList<String>>>) req.getAttribute("MULTIY_INSTANCE");
            if (viewIdVsMultiYKey == null) {
                viewIdVsMultiYKey = new HashMap<>();
            }
            HashMap<String, ArrayList<String>> multiYIndex = viewIdVsMultiYKey.containsKey(viewId) ? viewIdVsMultiYKey.get(viewId) : new HashMap<>();
            Iterator<String> multiYIndexType = multiYIndex.keySet().iterator();
            while(multiYIndexType.hasNext()) {
                String mapKey = multiYIndexType.next();
                ArrayList<String> vciInstKey = multiYIndex.get(mapKey);
                // Each multi-Y entry holds the column key at index 0 and the instance key at index
                // 1, and both maps get the inverse pair. If MULTIY_INSTANCE is absent, nothing is
                // added here.
                vcInstMap.put(vciInstKey.get(0), vciInstKey.get(1));
                instKeyMap.put(vciInstKey.get(1), vciInstKey.get(0));
            }
        }
        // The "static" key maps to itself in both directions for every view type, not only type 2.
        vcInstMap.put("static","static");
        instKeyMap.put("static","static");
        
        if (viewIdvsMap == null) {
            viewIdvsMap = new HashMap<>();
        }
        HashMap<String, HashMap<String, String>> keyMaps = viewIdvsMap.containsKey(viewId)?viewIdvsMap.get(viewId):new HashMap<>();
        // The caller's maps are stored by reference, so later changes to them show up under
        // KEYMAPS.
        viewIdvsMap.put(viewId, keyMaps);
        keyMaps.put("VCINSTMAP", vcInstMap);
        keyMaps.put("INSTKEYMAP", instKeyMap);
        keyMaps.put("SAVEDINSTMAP", savedInstMap);
        req.setAttribute("KEYMAPS", viewIdvsMap);
    }
    
    public static void setVCInstMapValues(DataObject dao , HashMap<String, String> vcInstMap , HashMap<String, String> instKeyMap, Map cidMapping) throws DataAccessException {
        Iterator<Row> itr = dao.getRows("ZAViewColInst");
        Integer i = 1;
        while (itr.hasNext()) {
            Row row = itr.next();
            // This overwrites column 10 with the 1-based iteration order, so rowOrder and instKey
            // are always the same string. For example, the third row gives "3" to "3", and
            // cidMapping 3 maps to that row's column 1.
            row.set(10, i);
            String rowOrder = row.get(10).toString();
            String instKey = i.toString();
            vcInstMap.put(rowOrder, instKey);
            cidMapping.put(i, row.get(1));
            instKeyMap.put(instKey, rowOrder);
            i++;
        }
    }
    
    public static WritableDataObject getDOfromRequest(ZDBRequest req) throws Exception {
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "htmlfilter");
        // The parsed and preprocessed object is cached on the request, so the XML is read once and
        // every later call returns the same, possibly modified, object.
        WritableDataObject data = (WritableDataObject) req.getAttribute("__ZDB__REQUEST_DO");
        String placeOfCall = "ZDBAnalysisUtil.getDOfromRequest";
        if (data == null) {
            Document doc = getDOCfromRequest(req, placeOfCall);
            data = convertToDO(doc, placeOfCall, req, xssUtil);
            preProcessInputDO(data, req);
            req.setAttribute("__ZDB__REQUEST_DO", data);
        }
        return data;
    }
    
    public static Document getDOCfromRequest(ZDBRequest req, String placeOfCall) throws Exception {
        // In integration mode the XML comes from the ZOHO_ANALYSIS_XML parameter; otherwise it is
        // parsed from the request itself.
        boolean integMode = req.getBooleanParam("ZOHO_INTEGRATION", false);
        Document doc = null;
        if(integMode){
            String xml = req.getRequiredParam("ZOHO_ANALYSIS_XML");
            InputSource source = new InputSource(new StringReader(xml));
            doc = ZDBGeneralUtil.parseXMLFromRequest(source, placeOfCall, req);
        }else{
            doc = ZDBGeneralUtil.parseDocFromRequest(req, placeOfCall);
        }
        return doc;
    }
    
    
    
    /**
     * Unlike getDOfromRequest, this neither preprocesses nor caches the result.
     */
    public static DataObject parseDOFromReader(Reader input, String placeOfCall, ZDBRequest req) throws Exception {
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "htmlfilter");
        Document doc = ZDBGeneralUtil.parseXMLFromRequest(input, placeOfCall, req);
        return convertToDO(doc, placeOfCall, req, xssUtil);
    }
    
    public static WritableDataObject convertToDO(Document doc, String placeOfCall, ZDBRequest req, XSSUtil xssUtil) throws Exception {
        WritableDataObject dao = new WritableDataObject();
        Element root = doc.getDocumentElement();
        // The criteria attribute is honoured only on a "zadata" root. Pregen requests store it as
        // a one-element String array, others as a plain string. The SENTINXML flag is set before
        // decryption runs.
        if(root.getTagName().equals("zadata")) {
            NamedNodeMap attrs = root.getAttributes();
            for (int i = 0; i < attrs.getLength(); ++i)  {
                Attr attr = (Attr) attrs.item(i);
                if ("zoho_criteria".equals(attr.getName())) {
                    if(PregenUtil.isPregenRequest(req)){
                        req.paramMap.put("ZOHO_CRITERIA", new String[]{attr.getValue()});
                    } else{
                        req.paramMap.put("ZOHO_CRITERIA", attr.getValue());
                    }
                    req.setAttribute("ZOHOCRITERIA_SENTINXML",true);
                    ZDBSecurityAPI.getDecryptedCriteria(req);
                }   
            }
        }
        // Non-element children are skipped. The first element must be "dbobj" or ILLEGAL_PARAMS is
        // thrown, and after it the loop stops, so later siblings are ignored. With no element
        // child an empty object is returned.
        NodeList childNodes = root.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); ++i) {
            if (!(childNodes.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) childNodes.item(i);
            String tagName = child.getTagName();
            if (tagName.equals("dbobj")) {
                DOParser doParser = new DOParser();
                doParser.xu = xssUtil;
                doParser.visitElement_ZDBDBObject(child, dao, placeOfCall, req);
                break;
            } else {
                throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + tagName, placeOfCall);
            }
        }
        return dao;
    }

    public static void addLegendNDFCrRows(DataObject data, Long innerViewId, ZDBRequest req) throws Exception {
        DOParser doParser;
        String dataObj;
        Long objId;
        Map cidMapping = null;
        HashMap<String, String> instKeyMap = null;
        Object keyMaps = req.getAttribute("KEYMAPS");
        HashMap<String, HashMap<String, HashMap<String, String>>> viewIdvsMap = null;
        viewIdvsMap = (keyMaps == null) ? new HashMap<String, HashMap<String, HashMap<String, String>>>() : (HashMap<String, HashMap<String, HashMap<String, String>>>) keyMaps;
        // The maps are built only the first time this inner view is seen in the request. Otherwise
        // instKeyMap and cidMapping stay null and are passed as null to the legend visitors below.
        if (!viewIdvsMap.containsKey(innerViewId.toString())) {
            cidMapping = new HashMap<>();
            instKeyMap = new HashMap<>();
            HashMap<String, String> vcInstMap = new HashMap<>();
            HashMap<String, String> savedInstMap = new HashMap<>();

            // Columns must be numbered before getOtherPropIndexes stores the maps, and both must
            // finish before changeInstance rewrites references, so that instKeyMap is complete.
            setVCInstMapValues(data, vcInstMap, instKeyMap, cidMapping);

            getOtherPropIndexes(data, vcInstMap, instKeyMap, savedInstMap, req, innerViewId);
            ZDBAnalysisUtil.changeInstance(data.getRows("ZAPropInstance"), 2, instKeyMap, true, data);
            ZDBAnalysisUtil.changeInstance(data.getRows("ZAPVCritProp"), 3, instKeyMap, false, data);
            ZDBAnalysisUtil.changeInstance(data.getRows("ZAVCIProp"), 3, instKeyMap, false, data);
        }
        if (req.getAttribute("DASHBOARDCRLIST") == null) {
            return;
        }

        doParser = new DOParser();
        objId = req.getRequiredLongParam("OBJID");
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Long dbId = (Long) vc.viewDet[6];
        int type = (Integer) vc.viewDet[8];
        if (type == 7) {
            Long configId = ZDBDashboardUtil.checkNGetConfigIdFromRequest(req, innerViewId, (DashboardViewConfig) vc);
            doParser.appendVMFRowsToDoForDashView(data, objId, innerViewId, configId, req);
            doParser.appendZRTLRowsToDoForDashView(data, objId, innerViewId, req);
        }
        List dashCr = (List) req.getAttribute("DASHBOARDCRLIST");
        // These attributes are cleared on every call that reaches here, even when the list is
        // empty.
        req.removeAttribute("LEGORDERTODETMAP");
        req.removeAttribute("ISMULTIY");
        if (dashCr.size() <= 0) {
            return;
        }

        // Each DASHBOARDCRLIST entry is read as a string array of view id then XML. Only the head
        // entry is used, and only when its id matches this inner view; it is then removed, so one
        // entry is consumed per matching call and a mismatched head stays in place.
        String[] viewDet = (String[]) (String[]) dashCr.get(0);
        if (!innerViewId.toString().equals(viewDet[0])) {
            return;
        }
        dataObj = viewDet[1];
        dashCr.remove(0);
        if (dataObj != null) {
            InputSource source = new InputSource(new StringReader(dataObj));
            Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "ZDBDataReqScanner.scanRequest", req);
            Element element = doc.getDocumentElement();
            NodeList zalcnodes = element.getElementsByTagName("zalc");
            for (int j = 0; j < zalcnodes.getLength(); ++j) {
                // Each zalc gets a fresh map of defaults. Rows collected for deletion are removed
                // first, and a criteria row is added only when the visitor set ISCRITROWNEEDED to
                // true.
                HashMap criteriaMap = new HashMap<>();
                ArrayList<Row> delRowList = new ArrayList<>();
                criteriaMap.put("DELROWLIST", delRowList);
                criteriaMap.put("CRITERIA", "");
                criteriaMap.put("DISPCRITERIA", "");
                criteriaMap.put("NR", "");
                criteriaMap.put("LEGENDORDER", "");
                criteriaMap.put("ISCRITROWNEEDED", false);
                Element childEl = (Element) zalcnodes.item(j);
                doParser.visitElement_ZALegendCriteria(childEl, data, innerViewId, "ZDBAnalysisUtil.getDOFromXML", criteriaMap, req, instKeyMap, cidMapping);
                doParser.deleteRows(data, delRowList);
                if (criteriaMap.get("ISCRITROWNEEDED") != null && ((Boolean) criteriaMap.get("ISCRITROWNEEDED")).booleanValue()) {
                    doParser.addLegendCriteriatoDo(data, delRowList, criteriaMap);
                }
            }
            NodeList zclcnodes = element.getElementsByTagName("zclc");
            for (int j = 0; j < zclcnodes.getLength(); ++j) {
                Element childEl = (Element) zclcnodes.item(j);
                doParser.visitElement_ZALegendCriteriaJS(childEl, data, innerViewId, "ZDBAnalysisUtil.getDOFromXML", req, instKeyMap, cidMapping);
            }	
            // This walks every descendant in document order and matches tag names ignoring case.
            NodeList nodes = element.getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); ++i) {
                if (!(nodes.item(i) instanceof Element)) 
                        continue;
                Element childEl = (Element) nodes.item(i);
                if (childEl.getTagName().equalsIgnoreCase("zavmfv")) {
                    doParser.visitElement_ZAVMFiltersValue(childEl, data, innerViewId, false, "ZDBAnalysisUtil.getDOFromXML", req, dbId);
                } else if (childEl.getTagName().equalsIgnoreCase("zaraf")) {
                    ViewConfig inner_rvc = ZDBCacheAPI.getConfig(innerViewId, req);
                    // The parent view falls back to the inner view itself, and allowed columns are
                    // refreshed before each RAF element is applied.
                    Long pvId = inner_rvc.viewDet[9]==null ? innerViewId : (Long) inner_rvc.viewDet[9];
                    updateAllowedCols(pvId, innerViewId, req, doParser.allowedColIds);
                    ZARAFUtil.visitElement_ZARptFilterValue(childEl, data, innerViewId, false, pvId, "ZDBAnalysisUtil.getDOFromXML", req, objId, doParser.allowedColIds);
                } else if(childEl.getTagName().equalsIgnoreCase("zrtlv")){
                	doParser.visitElement_ZRTimelineValue(childEl, data, innerViewId, false, "ZDBAnalysisUtil.getDOFromXML", req, dbId);
                }
            }
        }
    }
    

    public static void constructZAVMFilter(ZDBRequest req,DataObject dao,Long parentObjID,Long viewId,Boolean isNewView,String placeOfCall) throws Exception{
        DOParser doParser = new DOParser();
        doParser.appendZAVMFiltersValueInDataObject(req, dao, parentObjID, viewId, isNewView, placeOfCall);
        // Timeline values are appended only when a dashboard container id is set on the request.
        boolean isDashView = (req.getAttribute("__REQ_CONOBJID") !=null);
        if(isDashView) {
            Long dashboardID = (Long) req.getAttribute("__REQ_CONOBJID");
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardID, req);
            Long dbId = (Long) vc.viewDet[6];
            doParser.appendZRTimelineValueInDataObject(req, dao, viewId, dbId);
        }
    }
    
    public static class DOParser{
        
        public XSSUtil xu ;
        
        /**
         * Null passes through unchanged. Text is filtered only when XSS is detected, and that path
         * needs xu to be set.
         */
        protected String removeXSS(String text) {
            if(text == null) {
                return text;
            }
            if(XSSUtil.detectXSS(text)) {
                text = xu.filterXSS(text);
            }
            return text;
        }

        /**
         * Checks whether the label contains XSS and, if so, lets ZDBSecurityAPI decide whether to throw.
         */
        public void throwIfXSS(String lable, String errorName, Long viewId) {
            boolean xssPresent = XSSUtil.detectXSS(lable);
            if (xssPresent) {
                ZDBSecurityAPI.checkAndThrowIfXSSFound(viewId, lable, errorName);
            }
        }
        
        /**
         * Filled by updateAllowedCols and passed on to RAF filter parsing.
         */
        protected HashSet allowedColIds = new HashSet();
        private HashMap<String ,Row> unrelatedUfList = new HashMap<String ,Row>();
        protected Long parentTableObjIdForRAF = null;
        
        public void setParentTableObjIdForRAF(Long parentTableObjIdForRAF) {
            this.parentTableObjIdForRAF = parentTableObjIdForRAF;
        }
        
    private void visitElement_ZDBDBObject(Element dbobjEl, DataObject dao, String placeOfCall, ZDBRequest req) throws Exception {
        Row dbobjRow = new Row("ZDBDBObject");
        Long objId = req.getOptionalLongParam("OBJID");
        boolean isNewView = false;
        Long pvId;
        Long dbId;
        if(ViewConfig.isNew(objId)) {
            UniqueValueHolder uvh = (UniqueValueHolder) dbobjRow.get("ID");
            ZDBPackageAccessUtil.generateValue("ZDBDBObject", uvh);
            dbobjRow.set(1, uvh);
            pvId  = req.getRequiredLongParam("PARENTVIEWID");
            ViewConfig pvc = ZDBCacheAPI.getConfig(pvId, req);
            dbId = (Long) pvc.viewDet[6];
            isNewView = true;
        } else {
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            dbId = (Long) vc.viewDet[6];
            boolean isWidget = (((Integer) vc.viewDet[8]).intValue()==8);
            // Widgets (type 8) take their parent from the request parameter; other views use the
            // parent stored in the view config.
            pvId = (isWidget)? req.getRequiredLongParam("PARENTVIEWID") : (Long)vc.viewDet[9];
            dbobjRow.set(1, objId);
        }
        
        parentTableObjIdForRAF = pvId;
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        ZADOParser.updateAllowedCols(pvId, objId, req, allowedColIds);
        // For a new view, objId is switched to the generated ID so the child visitors get the real
        // key. updateAllowedCols above still received the original objId.
        if (ViewConfig.isNew(objId)) {
            if (dbobjRow.get(1) instanceof UniqueValueHolder) {
                UniqueValueHolder uvh = (UniqueValueHolder)dbobjRow.get(1);
                objId = (Long) uvh.getValue();
            } else {
                objId = (Long) dbobjRow.get(1);
            }
        }
        dbobjRow.set(7, dbId);
        
        String dispName = ZDBGeneralUtil.getAttr(dbobjEl, "dispname", false, placeOfCall);
        // The display name is checked against the parent view and the description against this
        // view. The name is written only when present, while the description is written even when
        // null.
        throwIfXSS(dispName, I18NAPI.getValForRequest(req, "zrpt.za.Chart_name"), pvId);
        if (dispName != null) {
            dbobjRow.set(2, dispName);
        }
        
        String desc = ZDBGeneralUtil.getAttr(dbobjEl, "desc", false, placeOfCall);
        throwIfXSS(desc, I18NAPI.getValForRequest(req, "zrpt.za.Description"), objId);
        dbobjRow.set(3, desc);
        
        String type = ZDBGeneralUtil.getAttr(dbobjEl, "type", false, placeOfCall);
        // The raw type string goes on the request, while column 5 gets the mapped value, which is
        // null for a type missing from REPORT_TYPE_MAP.
        req.setAttribute("VIEWTYPE", type); 
        dbobjRow.set(5, REPORT_TYPE_MAP.get(type));
        // The row is added before the children are visited, so they can find it in dao.
        dao.addRow(dbobjRow);
        
        NodeList childNodes = dbobjEl.getChildNodes();
        // Each of zaav and zfv is visited at most once, in any order. A repeat or any other tag
        // throws ILLEGAL_PARAMS.
        boolean av_visited = false;
        boolean fv_visited = false;
        for (int i = 0; i < childNodes.getLength(); ++i) {
            if (!(childNodes.item(i) instanceof Element)) 
                continue;
            Element child = (Element) childNodes.item(i);
            String tagName = child.getTagName();
            if (tagName.equals("zaav") && !av_visited) {
                visitElement_ZAAnalysisView(child, dao, objId, pvId, placeOfCall, req, isNewView, dbConfig, REPORT_TYPE_MAP.get(type));
                av_visited = true;
                continue;
            }
            if (tagName.equals("zfv") && !fv_visited) {
                visitElement_ZDBFolderView(child, dao, objId, placeOfCall);
                fv_visited = true;
                continue;
            }
            throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + tagName, placeOfCall);
        }
    }

    private static void checkAndAddSizeOrClrConfig(DataObject dao, ZDBRequest req, String graphType, String subGraphType) throws Exception {
        // Delegates with the flag false and a null fourth argument.
        checkAndAddSizeOrClrConfig(dao, req, false, null, graphType, subGraphType);
    }
    
    }
    
}
