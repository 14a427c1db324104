/*
 * Turns the XML that a client sends for an analysis view into an in-memory WritableDataObject of
 * rows. It also builds the maps that tie the client's instance keys to the view column instances
 * created while parsing. getDOfromRequest reads the XML from a request parameter or from the
 * request body, and convertToDO hands its single dbobj element to a DOParser, whose visitElement_
 * methods each add rows for one child element; preProcessInputDO then sets data and add-on types
 * by operation before the result is cached on the request. The request carries the shared state:
 * KEYMAPS holds each view's instance maps so getOtherPropIndexes works only once per view, and
 * COLIDTABLEIDLIST and FORMULAIDTABLEIDLIST record the table of each column the view may use.
 * addLegendNDFCrRows and constructZAVMFilter add legend, user filter and timeline criteria to a
 * data object that already exists, for dashboard inner views.
 */
package com.adventnet.zoho.za;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBAdditionInfoExceptionImpl;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDElement;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheUtil;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.field.FieldInput;
import com.adventnet.zoho.za.field.FieldOutput;
import com.adventnet.zoho.za.field.FieldTab;
import com.adventnet.zoho.za.field.ZRFieldTableUtil;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.propset.ZDBPropSet;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.adventnet.zoho.za.timeline.ZRTimelineColFetcher;
import com.adventnet.zoho.za.vmfilter.ZAVMFilterUtil;
import com.adventnet.zoho.za.vmfilter.ZDBDashBoardUFUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.visualization.chart.threshold.DynThresholdUtil;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import com.zoho.reports.variable.ZRVariableUtil;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONObject;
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
    
    // table name -> column indices that must not be null
    private static final Map<String, int[]> NULL_CHECK_COLS = Collections
            .unmodifiableMap(new HashMap<String, int[]>() {
                {
                    // Columns 4, 6 and 7 of ZAViewColInst are where visitElement_ZAViewColInst
                    // stores the operation, add-on type and view type. preProcessInputDO calls
                    // hashCode on these values, so checkData rejects a row with any of them empty
                    // before that code runs.
                    put("ZAViewColInst", new int[] {
                        4, 6, 7
                    });
                    // For ZACriteria the checked columns are 5 (operation) and 4 (add-on type),
                    // the positions where visitElement_ZACriteria and addLegendCriteriatoDo write
                    // them.
                    put("ZACriteria", new int[] {
                        5, 4
                    });
                }
            });
    
    /**
     * Per table, entries 0, 1, 2 and 4 give the row positions of operation, column id, formula id
     * and add-on type, matching where the visitors write these values: ZAVMFilters keeps its
     * operation at 5, column id at 3, formula id at 21 and add-on type at 4.
     */
    private static final Map<String, int[]> TYPE_VS_CONF_MAP;
    static {
        HashMap<String, int[]> tempMap = new HashMap<>();
        tempMap.put("ZACriteria", new int[] { 5, 3, 13, 1, 4 });
        tempMap.put("ZAVMFilters", new int[] { 5, 3, 21, 1, 4});
        tempMap.put("ZAViewColInst", new int[] { 4, 3, 17, 0, 6});
        
        // Wrapped unmodifiable because the map is static and shared by every request.
        TYPE_VS_CONF_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Fills vcInstMap and instKeyMap with the extra keys a chart needs beyond its plain column
     * instances: a lone X or Y instance, each multi-Y instance, and the fixed "static" key. It
     * then stores all three caller maps under the view id in the KEYMAPS request attribute. The
     * stored maps are the caller's own objects, so later puts into them by the caller are visible
     * through KEYMAPS as well.
     */
    public static void getOtherPropIndexes(DataObject dao, HashMap<String, String> vcInstMap, HashMap<String, String> instKeyMap, HashMap<String, String> savedInstMap, ZDBRequest req, Long objId) throws DataAccessException, Exception {
        String viewId = objId.toString();
        HashMap<String, HashMap<String, HashMap<String, String>>> viewIdvsMap = (HashMap<String, HashMap<String, HashMap<String, String>>>) req.getAttribute("KEYMAPS");
        // Once KEYMAPS holds the view, the call returns at once and leaves the given maps as they
        // are. visitElement_ZAAnalysisView calls this before several element kinds and again at
        // the end, and only the first call does the work.
        if (viewIdvsMap != null && viewIdvsMap.containsKey(viewId)) {
            return;
        }
        // The data object is normalised first, so data types and any COUNT to GROUPBY change are
        // already in the rows when keys are generated from them below.
        preProcessInputDO(dao, req);
        Row dbobjRow = dao.getFirstRow("ZDBDBObject");
        // Column 5 of ZDBDBObject holds the report type code that visitElement_ZDBDBObject looked
        // up from the type attribute. Only code 2 gets the axis key work; every other type just
        // gets the "static" key.
        Integer viewType = (Integer) dbobjRow.get(5);
        if (viewType.intValue() == 2) {
            // Slot 0 of the array holds the X-axis row, and slot 1 holds either one Y-axis row or
            // a list of them, the same way preProcessInputDO reads it.
            Object[] dataArray = ZDBAnalysisUtil.getDOAsArray(dao);
            int yRowsLen = 0;
            List <Row> yRows = new ArrayList<>();
            // yRowsLen is the list size, or 1 when slot 1 holds a single row; it stays 0 when slot
            // 1 is null.
            if (dataArray[1] != null && dataArray[1] instanceof List) {
                yRows = (List<Row>)dataArray[1];
                yRowsLen = yRows.size();
            } else if (dataArray[1] != null) {
                yRowsLen = 1;
            }

            // With an X row and no Y row, that X instance gets a dash-prefixed key pair. If
            // generateKey gives K and getVCIInstRefKey gives R, vcInstMap gains "-K" to "-R" and
            // instKeyMap gains "-R" to "-K".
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
            // setMultiYIndexes leaves its result in the MULTIY_INSTANCE request attribute, keyed
            // by view id, which the next lines read.
            ZDBAnalysisUtil.setMultiYIndexes(dao, req, vcInstMap, objId.toString());
            HashMap<String, HashMap<String, ArrayList<String>>> viewIdVsMultiYKey = (HashMap<String, HashMap<String, ArrayList<String>>>) req.getAttribute("MULTIY_INSTANCE");
            if (viewIdVsMultiYKey == null) {
                viewIdVsMultiYKey = new HashMap<>();
            }
            // A view with no entry gives an empty map and so adds nothing. Each entry is a
            // two-item list whose first item is the view-column key and whose second is the
            // instance key, and the pair is mapped both ways.
            HashMap<String, ArrayList<String>> multiYIndex = viewIdVsMultiYKey.containsKey(viewId) ? viewIdVsMultiYKey.get(viewId) : new HashMap<>();
            Iterator<String> multiYIndexType = multiYIndex.keySet().iterator();
            while(multiYIndexType.hasNext()) {
                String mapKey = multiYIndexType.next();
                ArrayList<String> vciInstKey = multiYIndex.get(mapKey);
                vcInstMap.put(vciInstKey.get(0), vciInstKey.get(1));
                instKeyMap.put(vciInstKey.get(1), vciInstKey.get(0));
            }
        }
        // "static" maps to itself in both directions, so references to it resolve like any other
        // instance key.
        vcInstMap.put("static","static");
        instKeyMap.put("static","static");
        
        // The maps are stored for this view whether or not the type-2 branch ran, which is what
        // makes the early return above apply from now on.
        if (viewIdvsMap == null) {
            viewIdvsMap = new HashMap<>();
        }
        HashMap<String, HashMap<String, String>> keyMaps = viewIdvsMap.containsKey(viewId)?viewIdvsMap.get(viewId):new HashMap<>();
        viewIdvsMap.put(viewId, keyMaps);
        keyMaps.put("VCINSTMAP", vcInstMap);
        keyMaps.put("INSTKEYMAP", instKeyMap);
        keyMaps.put("SAVEDINSTMAP", savedInstMap);
        req.setAttribute("KEYMAPS", viewIdvsMap);
    }
    
    /**
     * Numbers the ZAViewColInst rows 1, 2, 3 and so on in iteration order, writing the number into
     * column 10, so any stored order is replaced. The number is its own instance key in both
     * vcInstMap and instKeyMap, and cidMapping maps it to the row's id in column 1. With three
     * rows, column 10 becomes 1, 2 and 3, instKeyMap holds "1" to "1" up to "3" to "3", and
     * cidMapping maps 1, 2 and 3 to the three ids.
     */
    public static void setVCInstMapValues(DataObject dao , HashMap<String, String> vcInstMap , HashMap<String, String> instKeyMap, Map cidMapping) throws DataAccessException {
        Iterator<Row> itr = dao.getRows("ZAViewColInst");
        Integer i = 1;
        while (itr.hasNext()) {
            Row row = itr.next();
            row.set(10, i);
            // Read back from the row right after it is set, so rowOrder is always i as text.
            String rowOrder = row.get(10).toString();
            String instKey = i.toString();
            vcInstMap.put(rowOrder, instKey);
            cidMapping.put(i, row.get(1));
            instKeyMap.put(instKey, rowOrder);
            i++;
        }
    }
    
    /**
     * Parses the request XML only once per request. The result is kept in the __ZDB__REQUEST_DO
     * attribute, and every later call returns that same object, including any rows other code has
     * added since. A fresh parse is also passed through preProcessInputDO before it is cached.
     */
    public static WritableDataObject getDOfromRequest(ZDBRequest req) throws Exception {
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "htmlfilter");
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
        // The integration flag defaults to false. When it is set, the XML comes from a required
        // request parameter and is parsed from a string; otherwise the request itself is handed to
        // the general parser.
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
     * Works like getDOfromRequest but reads from a Reader, with no preProcessInputDO step and
     * nothing cached on the request.
     */
    public static DataObject parseDOFromReader(Reader input, String placeOfCall, ZDBRequest req) throws Exception {
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "htmlfilter");
        Document doc = ZDBGeneralUtil.parseXMLFromRequest(input, placeOfCall, req);
        return convertToDO(doc, placeOfCall, req, xssUtil);
    }
    
    public static WritableDataObject convertToDO(Document doc, String placeOfCall, ZDBRequest req, XSSUtil xssUtil) throws Exception {
        WritableDataObject dao = new WritableDataObject();
        Element root = doc.getDocumentElement();
        // Only a root tagged zadata has its attributes read; any other root is still searched for
        // a dbobj child below.
        if(root.getTagName().equals("zadata")) {
            NamedNodeMap attrs = root.getAttributes();
            for (int i = 0; i < attrs.getLength(); ++i)  {
                Attr attr = (Attr) attrs.item(i);
                // A criteria attribute on the root is copied into the request parameter map: as a
                // one-item String array for pregen requests, and as a plain String otherwise. The
                // request is then flagged as having received criteria in the XML before the
                // decrypted criteria are fetched.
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
        NodeList childNodes = root.getChildNodes();
        // Text and comment nodes are skipped. The first element child must be dbobj, which is
        // parsed and ends the loop, so later siblings are never read. Any other element found
        // first throws ILLEGAL_PARAMS, and a root with no element children yields an empty data
        // object.
        for (int i = 0; i < childNodes.getLength(); ++i) {
            if (!(childNodes.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) childNodes.item(i);
            String tagName = child.getTagName();
            if (tagName.equals("dbobj")) {
                // A new DOParser is made for each conversion, and its XSS filter is set before
                // visiting because removeXSS calls xu whenever it detects markup.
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

    /**
     * Adds legend, user filter, report filter and timeline criteria for one inner view of a
     * dashboard to a data object that already holds the view's saved configuration. The instance
     * maps are built only when KEYMAPS has none for the view. Otherwise instKeyMap and cidMapping
     * stay null, and visitElement_ZALegendCriteria then leaves the legend's instance id empty
     * because it checks instKeyMap for null.
     */
    public static void addLegendNDFCrRows(DataObject data, Long innerViewId, ZDBRequest req) throws Exception {
        DOParser doParser;
        String dataObj;
        Long objId;
        Map cidMapping = null;
        HashMap<String, String> instKeyMap = null;
        Object keyMaps = req.getAttribute("KEYMAPS");
        HashMap<String, HashMap<String, HashMap<String, String>>> viewIdvsMap = null;
        viewIdvsMap = (keyMaps == null) ? new HashMap<String, HashMap<String, HashMap<String, String>>>() : (HashMap<String, HashMap<String, HashMap<String, String>>>) keyMaps;
        // On the first visit for this view, the instances are numbered and the key maps built. The
        // instance references stored in property, pivot criteria and view column instance property
        // rows are then rewritten through instKeyMap.
        if (!viewIdvsMap.containsKey(innerViewId.toString())) {
            cidMapping = new HashMap<>();
            instKeyMap = new HashMap<>();
            HashMap<String, String> vcInstMap = new HashMap<>();
            HashMap<String, String> savedInstMap = new HashMap<>();

            setVCInstMapValues(data, vcInstMap, instKeyMap, cidMapping);

            getOtherPropIndexes(data, vcInstMap, instKeyMap, savedInstMap, req, innerViewId);
            ZDBAnalysisUtil.changeInstance(data.getRows("ZAPropInstance"), 2, instKeyMap, true, data);
            ZDBAnalysisUtil.changeInstance(data.getRows("ZAPVCritProp"), 3, instKeyMap, false, data);
            ZDBAnalysisUtil.changeInstance(data.getRows("ZAVCIProp"), 3, instKeyMap, false, data);
        }
        // Without a DASHBOARDCRLIST attribute there are no per-view criteria to add, so nothing
        // beyond the key maps is done.
        if (req.getAttribute("DASHBOARDCRLIST") == null) {
            return;
        }

        doParser = new DOParser();
        objId = req.getRequiredLongParam("OBJID");
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Long dbId = (Long) vc.viewDet[6];
        int type = (Integer) vc.viewDet[8];
        // When the OBJID config has type 7 it is cast to DashboardViewConfig. The dashboard's
        // saved user filter rows and timeline rows are then added to the inner view's data before
        // any values are applied.
        if (type == 7) {
            Long configId = ZDBDashboardUtil.checkNGetConfigIdFromRequest(req, innerViewId, (DashboardViewConfig) vc);
            doParser.appendVMFRowsToDoForDashView(data, objId, innerViewId, configId, req);
            doParser.appendZRTLRowsToDoForDashView(data, objId, innerViewId, req);
        }
        // The previous inner view's legend state is cleared here, before the early returns, so
        // stale legend order and multi-Y flags never carry into this view.
        List dashCr = (List) req.getAttribute("DASHBOARDCRLIST");
        req.removeAttribute("LEGORDERTODETMAP");
        req.removeAttribute("ISMULTIY");
        if (dashCr.size() <= 0) {
            return;
        }

        // DASHBOARDCRLIST is read as a queue of String pairs, each a view id and its criteria XML.
        // Only the head is used, and only when it names this inner view; it is then removed so the
        // next call sees the next view's entry. A head that names another view is left in place.
        String[] viewDet = (String[]) dashCr.get(0);
        if (!innerViewId.toString().equals(viewDet[0])) {
            return;
        }
        dataObj = viewDet[1];
        dashCr.remove(0);
        if (dataObj != null) {
            InputSource source = new InputSource(new StringReader(dataObj));
            Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "ZDBDataReqScanner.scanRequest", req);
            Element element = doc.getDocumentElement();
            // getElementsByTagName searches all descendants, so legend elements at any depth are
            // found. Each gets its own criteriaMap, so each excluded legend yields its own
            // ZACriteria row, whereas visitElement_ZAAnalysisView shares one map across all legend
            // elements of a view.
            NodeList zalcnodes = element.getElementsByTagName("zalc");
            for (int j = 0; j < zalcnodes.getLength(); ++j) {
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
                // Rows queued by a multi-Y exclusion are deleted before the criteria row is added,
                // the same order used at the end of visitElement_ZAAnalysisView.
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
            // The wildcard search returns every descendant element in document order. Each is
            // matched, ignoring case, against the three value tags; other tags are ignored.
            NodeList nodes = element.getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); ++i) {
                if (!(nodes.item(i) instanceof Element)) 
                        continue;
                Element childEl = (Element) nodes.item(i);
                if (childEl.getTagName().equalsIgnoreCase("zavmfv")) {
                    doParser.visitElement_ZAVMFiltersValue(childEl, data, innerViewId, false, "ZDBAnalysisUtil.getDOFromXML", req, dbId);
                } else if (childEl.getTagName().equalsIgnoreCase("zaraf")) {
                    // A report filter is checked against the columns of the inner view's parent,
                    // taken from slot 9 of its config, or the inner view itself when that slot is
                    // null. updateAllowedCols adds those ids to the parser's set before the filter
                    // is read.
                    ViewConfig inner_rvc = ZDBCacheAPI.getConfig(innerViewId, req);
                    Long pvId = inner_rvc.viewDet[9]==null ? innerViewId : (Long) inner_rvc.viewDet[9];
                    updateAllowedCols(pvId, innerViewId, req, doParser.allowedColIds);
                    ZARAFUtil.visitElement_ZARptFilterValue(childEl, data, innerViewId, false, pvId, "ZDBAnalysisUtil.getDOFromXML", req, objId, doParser.allowedColIds);
                } else if(childEl.getTagName().equalsIgnoreCase("zrtlv")){
                	doParser.visitElement_ZRTimelineValue(childEl, data, innerViewId, false, "ZDBAnalysisUtil.getDOFromXML", req, dbId);
                }
            }
        }
    }
    

    /**
     * Applies each user filter's default value to the view as criteria rows. When the request
     * carries a container object id, it also applies the dashboard's timeline value, using the
     * database id from slot 6 of the dashboard config.
     */
    public static void constructZAVMFilter(ZDBRequest req,DataObject dao,Long parentObjID,Long viewId,Boolean isNewView,String placeOfCall) throws Exception{
        DOParser doParser = new DOParser();
        doParser.appendZAVMFiltersValueInDataObject(req, dao, parentObjID, viewId, isNewView, placeOfCall);
        boolean isDashView = (req.getAttribute("__REQ_CONOBJID") !=null);
        if(isDashView) {
            Long dashboardID = (Long) req.getAttribute("__REQ_CONOBJID");
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardID, req);
            Long dbId = (Long) vc.viewDet[6];
            doParser.appendZRTimelineValueInDataObject(req, dao, viewId, dbId);
        }
    }
    
    /**
     * ZA Dataobject wrapper common code
     * Holds state across calls: visitElement_ZAVMFilters fills unrelatedUfList, and
     * visitElement_ZAVMFiltersValue reads it.
     * Each visitElement_ method turns one XML element into rows added to the given DataObject;
     * none of them commits anything.
     */
    public static class DOParser{
        
        /**
         * The filter that removeXSS delegates to; convertToDO sets it right after creating the
         * parser.
         */
        public XSSUtil xu ;
        
        /**
         * Null passes through unchanged, and text is filtered only when detectXSS reports markup,
         * so plain text is stored exactly as sent.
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
            // Nothing is filtered here: callers store the original value once this returns, unlike
            // removeXSS, which replaces it.
            boolean xssPresent = XSSUtil.detectXSS(lable);
            if (xssPresent) {
                ZDBSecurityAPI.checkAndThrowIfXSSFound(viewId, lable, errorName);
            }
        }
        
        /**
         * Column and formula ids the view may use, filled by updateAllowedCols from the parent
         * view's tables before any child element is visited. Column ids sent for instances,
         * criteria, user filters outside dashboards and excluded legends must be in this set, or
         * ILLEGAL_COLUMN is thrown. The set only grows.
         */
        protected HashSet allowedColIds = new HashSet();
        /**
         * Maps a label to its filter row for user filters kept out of this view: those disabled at
         * report level, those not related to the view, or every dashboard filter when the
         * report-level map is empty. visitElement_ZAVMFiltersValue accepts a dashboard value whose
         * label is here, adding no criteria, instead of throwing VMFILTER_REMOVED.
         */
        private HashMap<String ,Row> unrelatedUfList = new HashMap<String ,Row>();
        /**
         * Set to the parent view id by visitElement_ZDBDBObject; the setter lets code that builds
         * a parser without that step supply the value.
         */
        protected Long parentTableObjIdForRAF = null;
        
        public void setParentTableObjIdForRAF(Long parentTableObjIdForRAF) {
            this.parentTableObjIdForRAF = parentTableObjIdForRAF;
        }
        
    /**
     * Builds the ZDBDBObject row for the object named in the OBJID parameter, or for a new object
     * when ViewConfig.isNew says so, then visits at most one zaav and one zfv child. For a new
     * object the parent view and database come from the parent's config; otherwise they come from
     * the object's own config.
     */
    private void visitElement_ZDBDBObject(Element dbobjEl, DataObject dao, String placeOfCall, ZDBRequest req) throws Exception {
        Row dbobjRow = new Row("ZDBDBObject");
        Long objId = req.getOptionalLongParam("OBJID");
        boolean isNewView = false;
        Long pvId;
        Long dbId;
        // A new object gets a generated id, and its parent and database come from the required
        // PARENTVIEWID parameter.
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
            // For type 8, named isWidget, the parent comes from the required PARENTVIEWID
            // parameter; for other types it is slot 9 of the object's config.
            boolean isWidget = (((Integer) vc.viewDet[8]).intValue()==8);
            pvId = (isWidget)? req.getRequiredLongParam("PARENTVIEWID") : (Long)vc.viewDet[9];
            dbobjRow.set(1, objId);
        }
        
        // The allowed columns are gathered here, before any child is visited, because the child
        // visitors check ids against them. At this point objId is still the value received in the
        // request.
        parentTableObjIdForRAF = pvId;
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        ZADOParser.updateAllowedCols(pvId, objId, req, allowedColIds);
        // For a new object, objId is swapped for the generated value so every child row refers to
        // the same id as the ZDBDBObject row.
        if (ViewConfig.isNew(objId)) {
            if (dbobjRow.get(1) instanceof UniqueValueHolder) {
                UniqueValueHolder uvh = (UniqueValueHolder)dbobjRow.get(1);
                objId = (Long) uvh.getValue();
            } else {
                objId = (Long) dbobjRow.get(1);
            }
        }
        // visitElement_ZACondList reads the database id back from column 7 of this row.
        dbobjRow.set(7, dbId);
        
        String dispName = ZDBGeneralUtil.getAttr(dbobjEl, "dispname", false, placeOfCall);
        // The display name is checked against pvId, while the description below is checked against
        // objId. Both are stored as sent if the check does not throw.
        throwIfXSS(dispName, I18NAPI.getValForRequest(req, "zrpt.za.Chart_name"), pvId);
        if (dispName != null) {
            dbobjRow.set(2, dispName);
        }
        
        String desc = ZDBGeneralUtil.getAttr(dbobjEl, "desc", false, placeOfCall);
        throwIfXSS(desc, I18NAPI.getValForRequest(req, "zrpt.za.Description"), objId);
        dbobjRow.set(3, desc);
        
        String type = ZDBGeneralUtil.getAttr(dbobjEl, "type", false, placeOfCall);
        // The raw type string goes to the VIEWTYPE attribute, and its code from REPORT_TYPE_MAP
        // goes to column 5, where getOtherPropIndexes reads it.
        req.setAttribute("VIEWTYPE", type); 
        dbobjRow.set(5, REPORT_TYPE_MAP.get(type));
        // The row is added before the children are visited, so visitors that read ZDBDBObject from
        // the data object find it.
        dao.addRow(dbobjRow);
        
        NodeList childNodes = dbobjEl.getChildNodes();
        boolean av_visited = false;
        boolean fv_visited = false;
        // zaav and zfv may come in either order, but a second of either, or any other element,
        // throws ILLEGAL_PARAMS.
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

    /**
     * Form used for parsed requests: not an API request, no supplied id, and the aggregation axis
     * taken from the AGGAXIS parameter.
     */
    private static void checkAndAddSizeOrClrConfig(DataObject dao, ZDBRequest req, String graphType, String subGraphType) throws Exception {
        checkAndAddSizeOrClrConfig(dao, req, false, null, graphType, subGraphType);
    }

    /**
     * Ensures a bubble-type chart has a SIZEAXIS instance and a geo heat map has a COLORAXIS
     * instance, cloning the aggregation axis instance when none exists; isBubbleType below decides
     * which types count as bubble. subGraphType is read on every path that reaches the hash check,
     * so it must not be null for those chart types.
     */
    public static void checkAndAddSizeOrClrConfig(DataObject dao, ZDBRequest req,
        boolean isAPIRequest, Long id, String graphType, String subGraphType) throws Exception {
      // && binds tighter than ||, so this is true for STRGRAPH[BUBBLE], [MAPBUBBLE] or [MAPPIEBUBBLE], or for
      // STRGRAPH[COMBO] only when subGraphType contains STRGRAPH[BUBBLE]. Any other graph type gets a
      // color axis here only if it is STRGRAPH[GEOHEATMAP].
      boolean isBubbleType = graphType.equals(ZAChartTypes.STRGRAPH[ZAChartTypes.BUBBLE]) || graphType.equals(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPBUBBLE]) ||
          graphType.equals(ZAChartTypes.STRGRAPH[ZAChartTypes.MAPPIEBUBBLE]) || graphType.equals(ZAChartTypes.STRGRAPH[ZAChartTypes.COMBO]) &&
          subGraphType.contains(ZAChartTypes.STRGRAPH[ZAChartTypes.BUBBLE]);
      if (isBubbleType || graphType.equals(ZAChartTypes.STRGRAPH[ZAChartTypes.GEOHEATMAP])) {
        // The Y-axis instances are counted only for the packed bubble case.
        List<Row> yRows = ZDBDoUtil.getAllRowsWithVal("ZAViewColInst", 7, "YAXIS", dao);
        // Compares the sub type's hash with the packed bubble constant. A packed bubble chart with
        // two or more Y-axis instances gets no size row; any other sub type, or a packed bubble
        // with at most one Y instance, goes on.
        if (subGraphType.hashCode() != ZAChartTypes.ST_PACKEDBUBBLE || yRows.size() <= 1) {
          String axis = isBubbleType ? "SIZEAXIS" : "COLORAXIS";
          Row axisRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, axis, dao);
          // API requests always aggregate on Y. Parsed requests use AGGAXIS, and when it is absent
          // nothing is added.
          String aggAxis = isAPIRequest ? "Y" : req.getParam("AGGAXIS");
          // A size or color row is added only when an aggregation axis is known and no row for
          // that axis exists yet, so repeated calls do not add a second one.
          if (aggAxis != null && axisRow == null) {
            // Prefers the named axis and falls back to the other when the named one has no
            // instance. AGGAXIS "X" with no XAXIS row clones the YAXIS row; any value other than
            // "X" tries YAXIS first and falls back to XAXIS.
            String aggVCI = aggAxis.equals("X") ? "XAXIS" : "YAXIS";
            Row aggRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, aggVCI, dao);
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

    /**
     * Clones the aggregation axis instance as a new instance on the size or color axis. The clone
     * gets a fresh id (or the supplied id for API requests), the next order number, and COUNT in
     * place of a dimension-style operation. Any ZAViewColFunc or ZAMovingCalc row the data object
     * links to the source is cloned too and pointed at the new instance.
     */
    private static void addSizeOrClrConfig(DataObject dao, boolean isAPIRequest, Long id,
        String aggAxis, String axis) throws Exception {
      int order = 1;
      // Counts existing instances; next() is called only to advance. With three instances, order
      // ends at 4, the next free position.
      for (Iterator<Row> itr = dao.getRows("ZAViewColInst"); itr.hasNext(); itr.next()) {
        order++;
      }
      Row aggRow = ZDBDoUtil.getFirstRow("ZAViewColInst", 7, aggAxis, dao);
      String oper = (String) aggRow.get(4);
      String aot = (String) aggRow.get(6);
      // Grouping, discrete, measure-category, continuous and geo operations, and any absolute date
      // categorical add-on type, are replaced by COUNT; any other operation is kept.
      if (oper.equals("GROUPBY") || oper.equals("DISCRETE") || oper.equals("MEACATEGORY") ||
          oper.equals("CONTINUOUS") || oper.equals("GEO") ||
          aot.equals("ABSDATECATEGORICAL")) {
        oper = "COUNT";
      }
      Row axisRow = (Row) aggRow.clone();
      axisRow.set(1, isAPIRequest ? id : ZDBMetaDataUtil.getNextSeqGenValue("ID"));
      axisRow.set("OPERATION", oper);
      axisRow.set("VIEWTYPE", axis);
      axisRow.set(10, Integer.valueOf(order));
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
      // The new instance is added last; the function and moving-calculation copies already point
      // at its id through their column 2.
      dao.addRow(axisRow);
    }

    /**
     * Turns a zaav element into the ZAAnalysisView and join type rows, then visits each child
     * element, most of which need the complete-configuration flag. For an existing view sent
     * without its full configuration, the saved configuration is loaded first, so the elements
     * only add filter, legend and drill values on top. Saved pivot criteria and instance property
     * rows are held in maps during parsing, so elements sent for the same key replace them, and
     * they are added back at the end.
     */
    protected void visitElement_ZAAnalysisView(Element child, DataObject dao, Long viewId,
        Long pvId, String placeOfCall, ZDBRequest req, Boolean isNewView, DBConfig dbConfig,
        Integer viewType) throws Exception {
      Row zaRow = new Row("ZAAnalysisView");
      Long dbId = (Long) dbConfig.getDBDetails()[0];
      zaRow.set(1, viewId);
      // The graph type in column 3 is read back as GRAPHTYPE by visitElement_ZAViewColInst.
      String gt = ZDBGeneralUtil.getAttr(child, "gt", false, placeOfCall);
      zaRow.set(3, gt);
      String sgt = ZDBGeneralUtil.getAttr(child, "sgt", true, placeOfCall);
      zaRow.set(6, sgt);
      String title = ZDBGeneralUtil.getAttr(child, "title", false, placeOfCall);
      throwIfXSS(title, I18NAPI.getValForRequest(req, "zrpt.za.Chart_Title"), viewId);
      zaRow.set(4, title);
      boolean merge = ZDBGeneralUtil.getOptionalBooleanAttr(child, "merge", placeOfCall, false);
      zaRow.set(5, Boolean.valueOf(merge));
      zaRow.set(2, pvId);
      String legendPos = ZDBGeneralUtil.getAttr(child, "lp", true, placeOfCall);
      // TOP becomes TOPRIGHT and BOTTOM becomes BOTTOMLEFT. Map charts then accept only NONE or
      // RIGHT, so TOP on a map chart ends up as RIGHT.
      legendPos = legendPos.equals("TOP") ? "TOPRIGHT" : legendPos.equals("BOTTOM") ? "BOTTOMLEFT" : legendPos;
      legendPos = ZRMapUtil.isMapChart(gt) ? !legendPos.equals("NONE") && !legendPos.equals("RIGHT") ? "RIGHT" : legendPos : legendPos;
      zaRow.set(8, legendPos);
      String legendTitle = ZDBGeneralUtil.getAttr(child, "lt", false, placeOfCall);
      zaRow.set(10, legendTitle);
      boolean legendFilter = ZDBGeneralUtil.getReqBooleanAttr(child, "lf", placeOfCall);
      zaRow.set(9, Boolean.valueOf(legendFilter));
      boolean legendTitleModified = ZDBGeneralUtil.getReqBooleanAttr(child, "ltm", placeOfCall);
      zaRow.set(11, Boolean.valueOf(legendTitleModified));
      // The join type goes into its own ZAViewRelJoinTypeInfo row below.
      Integer jt = ZDBGeneralUtil.getReqIntAttr(child, "jt", placeOfCall);
      boolean rowSubTotal = false;
      // The row subtotal flag is read, defaulting to true, unless the global setting disables it.
      if (!"true".equals(ZDBGlobalSettings.get("zdb.pvtRowSubTotal.disable"))) {
        rowSubTotal = ZDBGeneralUtil.getOptionalBooleanAttr(child, "rst", placeOfCall, true);
      }
      // Added before the children are visited, since instance parsing reads the graph type from
      // this row.
      dao.addRow(zaRow);
      Row zaViewJoinInfo = new Row("ZAViewRelJoinTypeInfo");
      zaViewJoinInfo.set(1, viewId);
      zaViewJoinInfo.set(2, jt);
      dao.addRow(zaViewJoinInfo);
      // One criteria map is shared by all legend elements of the view. Excluded legend values are
      // appended to its text fields, and a single ZACriteria row is built from it after every
      // child has been visited.
      HashMap criteriaMap = new HashMap();
      ArrayList<Row> delRowList = new ArrayList();
      criteriaMap.put("DELROWLIST", delRowList);
      criteriaMap.put("CRITERIA", "");
      criteriaMap.put("DISPCRITERIA", "");
      criteriaMap.put("NR", "");
      criteriaMap.put("LEGENDORDER", "");
      criteriaMap.put("ISCRITROWNEEDED", Boolean.valueOf(false));
      // The cinfo flag says the full configuration was sent; it is also stored on the request as
      // ISCOMPCONFIG. Changing the whole configuration of an existing view requires the permission
      // check.
      boolean completeConfigSent = ZDBGeneralUtil.getReqBooleanAttr(child, "cinfo", placeOfCall);
      boolean viewMod = req.getBooleanParam("VMOD", false);
      req.setAttribute("ISCOMPCONFIG", Boolean.valueOf(completeConfigSent));
      if (completeConfigSent && !isNewView) {
        ZDBSecurityAPI.checkAndThrowIfConfModNotAllowed(viewId, req);
      }
      // For type 3 an empty ZAPivotViewProps row is added now. visitElement_ZAPivotViewProps fills
      // it later through getFirstRow, and that element is handled only for type 3.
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
      // For an existing view without a full configuration, the saved rows are loaded into the data
      // object. Saved pivot criteria and instance property rows are appended unless the VMOD
      // parameter is set, and a missing size or color instance is added. Instances are then
      // numbered and the key maps built, and stored instance references are rewritten through
      // instKeyMap unless the config reports it was already fetched.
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
        if (!ac.isConfigFetched()) {
          ZDBAnalysisUtil.changeInstance(dao.getRows("ZAPropInstance"), 2, instKeyMap, true, dao);
          ZDBAnalysisUtil.changeInstance(dao.getRows("ZAPVCritProp"), 3, instKeyMap, false, dao);
          ZDBAnalysisUtil.changeInstance(dao.getRows("ZAVCIProp"), 3, instKeyMap, false, dao);
        }
      }
      // Saved pivot criteria rows are taken out of the data object through the iterator and held
      // under their rewritten criteria text, so a pvp element with the same criteria replaces the
      // saved row.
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
      // Saved instance property rows are held the same way, keyed by instance id, so zavcip
      // elements can replace them.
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
      // A dashboard view treats user filters as sent only when the dashboard is new, or the user
      // owns it or its database; the request is then handled as a full configuration. Otherwise
      // the report-level filter map and the dashboard's saved filters and timeline rows are added
      // so the values below can be applied.
      if (isDashView) {
        boolean ufSent = req.getBooleanParam("DASHUFSENT", false);
        if (!ViewConfig.isNew(dashOBJID)) {
          boolean canModify = ZDBSecurityAPI.isUserObjectOwner(dashOBJID, ZDBSecurityAPI.getZUID(), req) ||
              ZDBSecurityAPI.isDBOwner(dbId, req);

          ufSent = canModify ? ufSent : false;
        }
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
      // Instances are numbered from 1 in document order; the number becomes each instance's order
      // and its cidMapping key.
      int vciCount = 1;
      for (int i = 0; i < childNodes.getLength(); i++) {
        if ((childNodes.item(i) instanceof Element)) {
          Element childEl = (Element) childNodes.item(i);
          String tagName = childEl.getTagName();
          // ccfmap elements are passed over with no effect.
          if (!tagName.equals("ccfmap")) {
            // zasc, zavmfv, zaraf, zrtl, zrtlv, zalc, zclc, pvp, zavcip and zadrl are handled with
            // or without cinfo; every other tag needs cinfo and otherwise reaches the final branch
            // and throws. Elements that refer to instance keys only see instances parsed before
            // them, so zavci elements must come first, zavmfrptlvlmap must precede zavmf, and
            // zavmf must precede the zavmfv values that look filters up.
            if (completeConfigSent && tagName.equals("zavci")) {
              visitElement_ZAViewColInst(childEl, dao, viewId, cidMapping, instKeyMap, vcInstMap,
                  savedInstMap, req, placeOfCall, vciCount, dbId);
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
              // The extra instance keys are built, at most once per view, before any element that
              // references them.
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
              if (viewType.intValue() == 3) {
                visitElement_ZAPivotViewProps(childEl, dao, viewId, req, placeOfCall);
              }
            } else {
              // Any tag not listed, or a full-configuration tag sent without cinfo, is logged and
              // rejected.
              LOGGER.log(Level.SEVERE, "Illegal params error in ZADOParser for Element : {0} Place of call : {1}", new Object[] { tagName, placeOfCall });
              throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + tagName, placeOfCall);
            }
          }
        }
      }
      // Filter criteria that are still needed are added after every element has been seen.
      Long configId = req.getOptionalLongParam("CONFIGID");
      ZAVMFilterDataUtil.addVMFCriteriaIfNeeded(dao, req, dbId, viewId, isNewView, dashOBJID, vmfReportLvlMap, configId);
      // Formula references in instance expressions are rewritten only for full configurations
      // outside dashboards.
      if (!isDashView && completeConfigSent) {
        handleZVCViewFormula(dao, instKeyMap, cidMapping);
      }
      DynThresholdUtil.delInvalidThold(dao, cidMapping);
      // Called once more so the view's maps are stored in KEYMAPS even when no element triggered
      // the call.
      ZADOParser.getOtherPropIndexes(dao, vcInstMap, instKeyMap, savedInstMap, req, viewId);
      // Held pivot criteria rows go back into the data object, except those whose criteria text is
      // empty, which are dropped.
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
      // Queued deletions run before the legend criteria row is added.
      deleteRows(dao, delRowList);
      // The shared legend criteria row is added only when a non-multi-Y legend was excluded. Its
      // column, taken from the last such legend, must be allowed.
      if ((criteriaMap.get("ISCRITROWNEEDED") != null) && (((Boolean) criteriaMap.get("ISCRITROWNEEDED")).booleanValue())) {
        if (!allowedColIds.contains(criteriaMap.get("COLUMNID"))) {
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

        /**
         * Rewrites each instance expression's formula in column 4 through instKeyMap and
         * cidMapping, turning the client's keys into references to the instances parsed here, and
         * updates each row in place.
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
            // When the legend element gives no add-on type, it is taken from the first instance
            // whose view type equals VIEWTYPE in upper case: "xaxis" looks for an XAXIS instance,
            // which must exist.
            if(addOnType ==null)
            {
            addOnType = (String) ZDBDoUtil.getFirstRow("ZAViewColInst", 7, vType.toUpperCase(), dao).get(6);
            }
            // Text fields built by visitElement_ZALegendCriteria end with a comma: excluded
            // legends "East" and "West" give the criteria "East,West,".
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
            // The size is read once and rows are deleted in list order; an empty list does
            // nothing.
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
            // The folder number attribute is required.
            Row zdbFldrView = new Row("ZDBFolderView");
            zdbFldrView.set("VIEWID", objId);
            Long folderId = ZDBGeneralUtil.getReqLongAttr(child, "fno", placeOfCall);
            zdbFldrView.set("FOLDERID", folderId);
            dao.addRow(zdbFldrView);
        }

        /**
         * Copies an aggregate formula's rows from the parent object's config into data, but only
         * when its ZDBFormulaColumn row is not there yet, so several criteria on the same formula
         * add its rows once.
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
            * Converts a criteria, filter or instance row whose operation is a system formula into
            * an AGG_FORMULA row: the column id is cleared, the formula id goes into the formula
            * slot, and the add-on type becomes NUMBER. Slot positions come from
            * ZAMetaAnalysisUtil's per-table map. The formula's rows are copied in once, its id is
            * recorded against its table in FORMULAIDTABLEIDLIST, and the same Row object is
            * returned.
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
        row.set(opIdx, "AGG_FORMULA");
        row.set(colIdIdx, null);
        row.set(formulaIdIdx, fc.getFormulaId());
        row.set(addOnTypeIdx,"NUMBER");
        vmfFormulsIdTblIdMap.put(fc.getFormulaId(), tblObjId);
        req.setAttribute("FORMULAIDTABLEIDLIST",vmfFormulsIdTblIdMap);
        return row;
    }
       /**
        * Adds every row of one table from src to dest; the Row objects themselves are passed.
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
            // Each instance gets a generated id; the holder goes into column 1 and is shared with
            // every row that refers to this instance.
            UniqueValueHolder uvh = (UniqueValueHolder) zaViewColInstRow.get("ID");
            ZDBPackageAccessUtil.generateValue("ZAViewColInst", uvh);
            zaViewColInstRow.set(1, uvh);

            // the "cid" attribute is required; the value itself is not used
            ZDBGeneralUtil.getReqIntAttr(child, "cid", placeOfCall);
            // cidMapping maps the order to the holder itself. Visitors that resolve an instance
            // key through instKeyMap and cidMapping put that holder in their rows.
            Integer order = new Integer(vciCount);
            cidMapping.put(order, uvh);
            zaViewColInstRow.set(10, order);

            zaViewColInstRow.set(2, viewId);
            // The XML holds no visibility: an instance that is sent is shown (ISVISIBLE, which the save reads).
            zaViewColInstRow.set(8, Boolean.TRUE);
            // cno, ft and po are optional here; an instance without cno passes the column check
            // below only when sva is 10.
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

            // View types and operations are compared through String.hashCode against the constants
            // in ZADataConstants.
            int axisType = vtype.hashCode();
            int showValueAs = ZDBGeneralUtil.getReqIntAttr(child, "sva", placeOfCall);
            zaViewColInstRow.set(11, showValueAs);

            // sva values 4 to 9 and 13 need a ZAViewColFunc row, with bf, bff and bfp required.
            // For 4 the subfunc attribute defaults to 1, and for 5, 7 and 13 the lvl attribute
            // defaults to 1. Value 8 also adds a ZAMovingCalc row whose window attributes are all
            // required.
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


            // sva 10 stores the instance's expression from vinstfor, with vfsty in column 3;
            // handleZVCViewFormula later rewrites the expression.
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

            // Both summary flags default to true.
            boolean showSummary = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ss", placeOfCall, true);
            boolean showRowSummary = ZDBGeneralUtil.getOptionalBooleanAttr(child, "srs", placeOfCall, true);
            zaViewColInstRow.set(15, showSummary);
            zaViewColInstRow.set(18, showRowSummary);


            String displayname = ZDBGeneralUtil.getAttr(child, "pcn", false, placeOfCall);
            throwIfXSS(displayname, I18NAPI.getValForRequest(req, "zrpt.chartview.chartfilter.clmname"), viewId);
            zaViewColInstRow.set(16, displayname);
            Long colId = cfId;
            // Every instance except sva 10 must use an allowed column.
            if(showValueAs != 10 )
            {
            if (!allowedColIds.contains(colId)) {
                try{
                    LOGGER.log(Level.SEVERE, "$$VMF_DEBUG$$ illegal column found showValueAs: {0} allowedColIdsList: {1}  colId: {2} columnCount: {3}", new Object[]{showValueAs, (allowedColIds.stream().map(x -> x.toString()).collect(Collectors.joining(","))), colId, allowedColIds.size()});
                }
                catch(Exception ex){
                    LOGGER.log(Level.SEVERE, "error while printing logs  ");
                }
                throw new ZDBException(ZAErrorCodes.ILLEGAL_COLUMN, null, null, "ColId : " + colId);
            }
            }

                // ft 0 means the id in cno is an aggregate formula: its rows are copied in, the id
                // goes to column 17, and the operation becomes AGG_FORMULA. Otherwise a given
                // column id goes to column 3 and the geo rules below apply.
                if (fieldType!= null && fieldType == 0) {
                    visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
                    zaViewColInstRow.set(17, cfId);
                    zaViewColInstRow.set(4, "AGG_FORMULA");
                    
                }else if(colId != null){
                zaViewColInstRow.set(3, colId);

                Object[] colDet = ZDBCacheAPI.getConfig(parentObjId, req).getViewColDetByColId(colId);
                String odt = ZRMapUtil.getColOrigDtype(colDet);
                // A Y-axis GEO instance on a GEO_NUM or DECIMAL_NUMBER column becomes a LATLNG
                // instance; axisType keeps the original Y value for the checks that follow.
                if (axisType == ZADataConstants.YAXIS && (odt.equals("GEO_NUM") || odt.equals("DECIMAL_NUMBER")) && operation.equals("GEO")) {
                    zaViewColInstRow.set(7, "LATLNG");
                }
                // A GEO instance on X or Y whose column is not of a geo type gets a geo role row.
                if ((axisType == ZADataConstants.XAXIS || axisType == ZADataConstants.YAXIS) && operation.equals("GEO") && !"GEO".equals(odt) && !"GEO_NUM".equals(odt)) {
                    visitElement_GeocatCol(dao, child, placeOfCall, uvh);
                }
                }

            // The row is added before validateOperation checks it against the database.
            dao.addRow(zaViewColInstRow);
                ZAOperationUtil.validateOperation(zaViewColInstRow,dbId,req);
            // The inst attribute is required. The client's key maps to the generated instance key,
            // and vcInstMap keeps the reverse mapping.
            Integer instKey= ZDBGeneralUtil.getReqIntAttr(child, "inst", placeOfCall);
            instKeyMap.put(instKey.toString(),ZDBAnalysisUtil.generateKey(zaViewColInstRow));
            // X and Y instances with a column also get a self-mapping key of column, operation and
            // view type: column 12 with SUM on YAXIS adds "12_SUM_YAXIS" mapped to itself. An
            // instance turned into LATLNG above does not get one.
            if(zaViewColInstRow.get(3) !=null && (zaViewColInstRow.get(7).toString().equals("XAXIS") || zaViewColInstRow.get(7).toString().equals("YAXIS")))
            {
                instKeyMap.put(zaViewColInstRow.get(3).toString()+"_"+zaViewColInstRow.get(4).toString()+"_"+zaViewColInstRow.get(7).toString(),zaViewColInstRow.get(3).toString()+"_"+zaViewColInstRow.get(4).toString()+"_"+zaViewColInstRow.get(7).toString());
            }
            vcInstMap.put(ZDBAnalysisUtil.generateKey(zaViewColInstRow),instKey.toString());
            
            // savedInstMap maps the client key to the order number.
            savedInstMap.put(instKey.toString(), order.toString());

            // A custom sort base id is resolved for the instance's column. A link row is added
            // only when it resolves and the axis is neither TEXTAXIS nor GROUP.
            Long csId = ZDBGeneralUtil.getOptionalLongAttr(child, "custbaseid", placeOfCall);
            if (csId != null) {
                colId = (Long) zaViewColInstRow.get("COLUMN_ID");
                csId = ZACustomSortCacheUtil.fetchCustomBaseId(csId, colId, req);
                if (csId != null && (axisType != ZADataConstants.TEXTAXIS && axisType != ZADataConstants.GROUP)) {
                    Row zaBaseToViewRow = new Row("ZACSToView");
                    zaBaseToViewRow.set(1, csId);
                    zaBaseToViewRow.set(2, uvh);
                    dao.addRow(zaBaseToViewRow);
                }
            }
            String gt = (String) dao.getFirstValue("ZAAnalysisView", "GRAPHTYPE");
            // On a COMBO chart, a Y instance whose ct is 0 to 4 gets a ZAComboMultiY row holding
            // ct and cst; other ct values add nothing.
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

            // A range size is kept only for MEACATEGORY instances.
            Double rangeSize = ZDBGeneralUtil.getOptionalDoubleAttr(child, "rs", placeOfCall);
            if(rangeSize != null && operation.equals("MEACATEGORY")){
                Row zaRangeRow = new Row("ZARange");
                zaRangeRow.set(1, uvh);
                zaRangeRow.set(2, rangeSize);
                dao.addRow(zaRangeRow);
            }
            
            // This runs after the row was added; getFormulaRow changes the same Row object.
            if(ZDBFormulaUtil.isSysFormulaOp(operation)){
                zaViewColInstRow = getFormulaRow(parentObjId, dao, zaViewColInstRow, req);
            }
            
            // Nested zacf elements become custom formats tied to this instance and its order;
            // other nested tags are ignored.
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
         * Builds a ZAVCIProp row for one instance and stores it in vcipMap under the instance id,
         * replacing any saved row for that instance. With cidMapping, the inst attribute goes
         * through instKeyMap, whose value is parsed as an integer order, to reach the instance
         * holder. Without cidMapping, cinst is looked up in the saved config. An unknown key is
         * logged and the element skipped.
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



            // st and cs are set only when present; the sort criteria in sc are rewritten through
            // instKeyMap and validated the same way as pivot criteria.
            Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);
            Integer cs = ZDBGeneralUtil.getOptionalIntAttr(child, "cs", placeOfCall);
            String sc = ZDBGeneralUtil.getAttr(child, "sc", false, placeOfCall);
            String newSC = PivotUtil.getNewCritStr(sc,instKeyMap);
            newSC = PivotUtil.validatePvtCriteria(newSC,instKeyMap);
            Row zavcPropRow = new Row("ZAVCIProp");
            zavcPropRow.set(1, vcInstId);
            if (st != null) {
                zavcPropRow.set(2, st);
            }
            if(cs != null) {
                zavcPropRow.set(4, cs);
            }
            zavcPropRow.set(3, newSC);
            vcipMap.put(vcInstId, zavcPropRow);
        }
        /**
         * Keeps one string criteria row per data object. The first non-blank criteria creates it
         * with a generated id, later ones overwrite its text, and blank or absent criteria change
         * nothing.
         */
        private void visitElement_ZAStringCriteria(Element child, DataObject dao , Long viewId, ZDBRequest req, String placeOfCall) throws Exception {

            String criteria = ZDBGeneralUtil.getAttr(child, "criteria", false, placeOfCall);
            if(criteria!=null && !criteria.trim().equals("")){
                Row ZDBStringCriteria =dao.getRow("ZDBStringCriteria");
                if(ZDBStringCriteria==null){
                    ZDBStringCriteria=new Row("ZDBStringCriteria");
                    UniqueValueHolder uvh = (UniqueValueHolder) ZDBStringCriteria.get(1);
                    ZDBPackageAccessUtil.generateValue("ZDBStringCriteria", uvh);
                    // The generated value itself, rather than the holder, is stored in column 1 of
                    // this row.
                    ZDBStringCriteria.set(1,uvh.getValue());
                    ZDBStringCriteria.set(2,viewId);
                    ZDBStringCriteria.set(3,criteria);
                    dao.addRow(ZDBStringCriteria);
                }else{
                  ZDBStringCriteria.set(3,criteria);
                }
            }
        }

		/**
		 * modifiedPaths is JSON that maps strings to lists of longs; LinkedHashMap keeps its key
		 * order, and the converted paths go to MODIFIEDPATHS.
		 */
		private void visitElement_ZAPathConfig(Element child, ZDBRequest req, String placeOfCall) {
			String modifiedPaths = ZDBGeneralUtil.getAttr(child, "modifiedPaths", false, placeOfCall); //No I18N
			Gson gson = new Gson();
			Type type = new TypeToken<LinkedHashMap<String, List<Long>>>(){}.getType();
			LinkedHashMap<String, List<Long>> recentlyModifiedPaths = gson.fromJson(modifiedPaths,type);
			req.setAttribute("MODIFIEDPATHS",ZAPathRelInfo.getPathMapFromOld(recentlyModifiedPaths));
		}

		/**
		 * objToCopy must be a number; the paths of the view it names go to SAVEASPATHS.
		 */
		private void visitElement_ZASaveAs(Element child, ZDBRequest req, String placeOfCall)
				throws Exception {
			String objToCopy = ZDBGeneralUtil.getAttr(child, "objToCopy", false, placeOfCall); //No I18N
			Map<String, List<ZAPathRelInfo>> referenceViewPathMap = ZRRelUtil.getTableVsPathMapUsingViewId(Long.parseLong(objToCopy), req);
			req.setAttribute("SAVEASPATHS", referenceViewPathMap);
		}
		
		/**
		 * Builds one ZACriteria row with a generated id from a zac element, checks its values, and
		 * adds a ranking details row when the criteria rank by another column.
		 */
		private void visitElement_ZACriteria(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall,Long dbId)
				throws Exception {
			Row zaCritRow = new Row("ZACriteria");
			UniqueValueHolder uvh = (UniqueValueHolder) zaCritRow.get("ID");
			ZDBPackageAccessUtil.generateValue("ZACriteria", uvh);
			zaCritRow.set(1, uvh);
			zaCritRow.set(2, viewId);

			Long cfId = ZDBGeneralUtil.getReqLongAttr(child, "cno", placeOfCall);
			Long fieldType = ZDBGeneralUtil.getOptionalLongAttr(child, "ft", placeOfCall);

			String operation = ZDBGeneralUtil.getAttr(child, "op", true, placeOfCall);
			zaCritRow.set(5, operation);

			String addontype = ZDBGeneralUtil.getAttr(child, "aot", true, placeOfCall);
			zaCritRow.set(4, addontype);

			String criteria = ZDBGeneralUtil.getAttr(child, "cr", false, placeOfCall);
			Boolean includeTime = (Boolean) zaCritRow.get(14);
			// For absolute date categorical criteria, a bad date range is rethrown wrapped with a
			// date-format message.
			if (addontype.equals("ABSDATECATEGORICAL")) {//No I18N
				try {
					ZAFilterUtil.isValidDateRange(criteria, dao, includeTime);
				} catch (Exception e) {
					throw new ZDBAdditionInfoExceptionImpl("Issue in Date Format:", e);//No I18N
				}
			}
			zaCritRow.set(6, criteria);

			String dispcrit = ZDBGeneralUtil.getAttr(child, "dcr", false, placeOfCall);
			zaCritRow.set(7, dispcrit);

			boolean exclude = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ex", placeOfCall, false);//No I18N
			zaCritRow.set(8, exclude);

			zaCritRow.set(14, true);

			String nr = ZDBGeneralUtil.getAttr(child, "nr", false, placeOfCall);
			Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);

			// The nr values are checked using st, taken as 0 when absent.
			if(nr != null) {
			    validateNR(addontype, nr, operation, st == null ? 0 : st.intValue());
            }

			zaCritRow.set(10, nr);
			
			if(st != null) {
			    zaCritRow.set(9, st);
            }

			// dyc defaults to false, so column 12 is always 1 or 0.
			Boolean dyc = ZDBGeneralUtil.getOptionalBooleanAttr(child, "dyc", placeOfCall, false);
            if(dyc != null) {
                zaCritRow.set(12, dyc ? 1 : 0);
            }
            String lo = removeXSS(ZDBGeneralUtil.getAttr(child, "lo", false, placeOfCall));
            if (lo != null) {
                zaCritRow.set(11, lo);
            }
			// The column must be allowed, even when ft marks it as a formula.
			Long colId = cfId;
			if (!allowedColIds.contains(colId)) {
				try {
					LOGGER.log(Level.SEVERE , "$$VMF_DEBUG$$ illegal column found allowedColIdsList: {0}  colId: {1} columnCount: {2}", new Object[]{allowedColIds.stream().map( x -> x.toString()).collect(Collectors.joining(",")), colId, allowedColIds.size()});//No i18N
				} catch(Exception ex) {
					LOGGER.log(Level.SEVERE , "error while printing logs  ");
				}
				throw new ZDBException(ILLEGAL_COLUMN, null, null, "ColId : " + colId);//No I18N
			}
			// ft 0 marks an aggregate formula: po is then required, the formula's rows are copied
			// in, and the id goes to column 13 in place of a column id.
			if (fieldType != null && fieldType == 0) {
				Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
				visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
				zaCritRow.set(13, cfId);
				zaCritRow.set(5, "AGG_FORMULA");//No I18N
			}
			else {
			    zaCritRow.set(3, colId);
            }
			if (ZDBFormulaUtil.isSysFormulaOp(operation)) {
				Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
				zaCritRow = getFormulaRow(parentObjId, dao, zaCritRow, req);
			}



			Long refColId = ZDBGeneralUtil.getOptionalLongAttr(child, "refcolid", placeOfCall);//No I18N
			boolean isRankingCol = true;
			Row rankingRow = null;

            // A ranking row is added whenever refcolid is given and the criteria are not empty;
            // refcolfun and refcolaot are then required.
            if ((refColId != null) && (isRankingCol) && (criteria != null) && (!criteria.equals(""))) {
				rankingRow = new Row("ZACriteriaRankingDetails");
				rankingRow.set(2, uvh);

				rankingRow.set(3, refColId);

				String refColOp = ZDBGeneralUtil.getAttr(child, "refcolfun", true, placeOfCall);//No I18N
				rankingRow.set(4, refColOp);

				String refColAot = ZDBGeneralUtil.getAttr(child, "refcolaot", true, placeOfCall);//No I18N
				rankingRow.set(5, refColAot);

				Integer refColSt = ZDBGeneralUtil.getOptionalIntAttr(child, "refcolst", placeOfCall);//No I18N
				int key=6;
				rankingRow.set(key, refColSt);

			}


			// The criteria row is added and validated before its ranking row, which refers to it
			// through the same id holder.
			dao.addRow(zaCritRow);

			ZAOperationUtil.validateOperation(zaCritRow,dbId,req);

			if(rankingRow != null){
				dao.addRow(rankingRow);
			}

		}



		/**
		 * Handles one legend item the user toggled. An excluded multi-Y item queues its whole
		 * series instance for deletion; an excluded single-series item adds its value to the
		 * shared criteria map, which later becomes one ZACriteria row. Excluded items are also
		 * recorded on the request by legend order, and new colour rows are added to
		 * ZALegendDetails.
		 */
		private void visitElement_ZALegendCriteria(Element child, DataObject dao, Long viewId, String placeOfCall, HashMap criteriaMap, ZDBRequest req, HashMap<String, String> instKeyMap, Map cidMapping)
		throws Exception

		{
			Row zaLegDetRow = new Row("ZALegendDetails");//No I18N
			// LEGORDERTODETMAP persists on the request across calls; as a TreeMap it keeps entries
			// sorted by legend order.
			Map legendOrderToLegDetMap = (Map) req.getAttribute("LEGORDERTODETMAP");//No I18N
			if (legendOrderToLegDetMap == null) {
				legendOrderToLegDetMap = new TreeMap();
			}//Introduced map of legend order and legend details to sort the legends by legend order
			String vType = ZDBGeneralUtil.getAttr(child, "vt", true, placeOfCall);//No I18N
			boolean isMultiY = vType.equals("multiy");
			String instKey = ZDBGeneralUtil.getAttr(child, "ikey", true, placeOfCall);//No I18N
			Boolean dyc = ZDBGeneralUtil.getOptionalBooleanAttr(child, "dyc", placeOfCall);//No I18N
			boolean exclude = ZDBGeneralUtil.getOptionalBooleanAttr(child, "e", placeOfCall);//No I18N
			String legendOrder = removeXSS(ZDBGeneralUtil.getAttr(child, "lo", true, placeOfCall));//No I18N
			Long colId = ZDBGeneralUtil.getReqLongAttr(child, "cno", placeOfCall);//No I18N

			String originalValue = ZDBGeneralUtil.getAttr(child, "ov", true, placeOfCall);//No I18N
			String legendValue = ZDBGeneralUtil.getAttr(child, "lv", true, placeOfCall);
			String displayValue = ZDBGeneralUtil.getAttr(child, "dv", true, placeOfCall);//No I18N
			Object vciId = null;
			Iterator ite = null;
			// The instance id is found through instKeyMap and cidMapping; with no map, or an
			// unknown key, it stays null.
			if ((instKeyMap != null) && (instKeyMap.containsKey(instKey))) {
				Integer vciKey = Integer.parseInt(instKeyMap.get(instKey));
				vciId = cidMapping.get(vciKey);
			}

			// Only excluded items change criteria or deletions; items that are not excluded only
			// matter for the colour row below.
			if (exclude) {
				if (isMultiY) {
					criteriaMap.put("ISCRITROWNEEDED", false);//No I18N
					req.setAttribute("ISMULTIY", true);//No I18N
					ArrayList delRowList = (ArrayList) criteriaMap.get("DELROWLIST");//No I18N
					ite = dao.getRows("ZAViewColInst");//No I18N
					int viewColCount = dao.size("ZAViewColInst");// No I18N
					// only the first matching view column instance is queued for deletion
					while ((viewColCount > 0) && (ite.hasNext())) {
						Row row = (Row) ite.next();

						Object id = row.get(1);
						if ((vciId != null) && (vciId.equals(id))) {
							delRowList.add(row);
							break;
						}
					}
				}
				else {
					// Each text field gains one value and a comma per item, while single-value
					// fields take the latest item. Two excluded items with lv "A" and "B" and lo
					// "1" and "2" leave CRITERIA "A,B," and LEGENDORDER "1,2,", with the column
					// and operation of the second item.
					criteriaMap.put("ISCRITROWNEEDED", true);//No I18N
					req.setAttribute("ISMULTIY", false);//No I18N
					String operation = ZDBGeneralUtil.getAttr(child, "op", false, placeOfCall);//No I18N
					String aot = ZDBGeneralUtil.getAttr(child, "aot", false, placeOfCall);//No I18N
					Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);//No I18N
					String oldCriteria = (String) criteriaMap.get("CRITERIA");//No I18N
					String oldDispCriteria = (String) criteriaMap.get("DISPCRITERIA");//No I18N
					String oldLegendOrder = (String) criteriaMap.get("LEGENDORDER");//No I18N
					String oldNR = (String) criteriaMap.get("NR");//No I18N

					String newCriteria = oldCriteria + legendValue + ",";
					String newDispCriteria = oldDispCriteria + legendValue + ",";
					String newNR = oldNR + legendValue + ",";
					String newLegendOrder = oldLegendOrder + legendOrder + ",";

					criteriaMap.put("CRITERIA", newCriteria);//No I18N
					criteriaMap.put("DISPCRITERIA", newDispCriteria);//No I18N
					criteriaMap.put("NR", newNR);//No I18N
					criteriaMap.put("LEGENDORDER", newLegendOrder);//No I18N

					criteriaMap.put("COLUMNID", colId);//No I18N
					criteriaMap.put("VIEWID", viewId);//No I18N
					criteriaMap.put("OPERATION", operation);//No I18N

					if (aot != null) {
						criteriaMap.put("ADDONTYPE", aot);//No I18N
					}
					criteriaMap.put("EXCLUDE", exclude);//No I18N
					criteriaMap.put("VIEWTYPE", vType);//No I18N

					if (st != null) {
						criteriaMap.put("SUBTYPE", st);//No I18N
					}
					if (dyc != null) {
						// The dyc flag is kept as 4 when true and 1 when false.
						criteriaMap.put("DYNCRIT", dyc ? 4 : 1);//No I18N
					}
				}
			}

			zaLegDetRow.set(1, vciId);
			zaLegDetRow.set(2, originalValue);
			String color = removeXSS(ZDBGeneralUtil.getAttr(child, "c", true, placeOfCall));//No I18N
			zaLegDetRow.set(3, color);

			// A colour row is added only when an identical row is not yet present, dyc is given
			// and the item is excluded; column 4 holds the opposite of dyc.
			Row r1 = dao.findRow(zaLegDetRow);
			if ((r1 == null) && (dyc != null) && (exclude)) {
				zaLegDetRow.set(4, !dyc);
				dao.addRow(zaLegDetRow);
			}

			// lo must be an integer, since it becomes the TreeMap key.
			if (exclude) {
				LegendOrderDetails legDet = new LegendOrderDetails(legendValue, originalValue, displayValue, color, instKey);
				legendOrderToLegDetMap.put(Integer.parseInt(legendOrder), legDet);
				req.setAttribute("LEGORDERTODETMAP", legendOrderToLegDetMap);
			}
		}

		/**
		 * Appends one legend item's key and values, plus its subtype and operation when st is
		 * given, to the LEGORDERTODET_JS list on the request, in document order across calls.
		 */
		private void visitElement_ZALegendCriteriaJS(Element child, DataObject dao, Long viewId, String placeOfCall, ZDBRequest req, HashMap<String, String> instKeyMap, Map cidMapping)
		throws Exception
		{
			List legendOrderToLegDet_js = (List) req.getAttribute("LEGORDERTODET_JS");//No I18N
			if (legendOrderToLegDet_js == null) {
				legendOrderToLegDet_js = new ArrayList();
			}

			String legId = ZDBGeneralUtil.getAttr(child, "ikey", true, placeOfCall);//No I18N
			String displayValue = ZDBGeneralUtil.getAttr(child, "dv", true, placeOfCall);//No I18N
			String origValue = ZDBGeneralUtil.getAttr(child, "ov", false, placeOfCall);//No I18N
			Integer subType = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);//No I18N
			String oper = ZDBGeneralUtil.getAttr(child, "op", false, placeOfCall);//No I18N
			LegendOrderDetails legDet = new LegendOrderDetails(null, origValue, displayValue, null, legId);
			if (subType != null) {
				legDet.addSubType(subType);
				legDet.addOperation(oper);
			}
			legendOrderToLegDet_js.add(legDet);

			req.setAttribute("LEGORDERTODET_JS", legendOrderToLegDet_js);
		}


		/**
		 * Adds a ZALegendRange row with a label and optional min and max for an instance. An
		 * instance key unknown to instKeyMap or cidMapping skips the element, and the label is
		 * checked for markup.
		 */
		private void visitElement_ZALegendRange(Element child, DataObject dao, Long viewId, Map cidMapping, String placeOfCall, HashMap<String, String> instKeyMap, ZDBRequest req)
		throws Exception
		{
			Row zaLegRangeRow = new Row("ZALegendRange");//No I18N
			String instKey = ZDBGeneralUtil.getAttr(child, "inst", true, placeOfCall);//No I18N
			if (instKeyMap.containsKey(instKey)) {
				String vciKey = instKeyMap.get(instKey);
				Integer cid = Integer.parseInt(vciKey);
				if (cidMapping.get(cid) == null) {
					return;
				}
				zaLegRangeRow.set(2, cidMapping.get(cid));
				String label = ZDBGeneralUtil.getAttr(child, "lbl", true, placeOfCall);//No I18N
				throwIfXSS(label, I18NAPI.getValForRequest(req, "zrpt.za.Legend_Label"), viewId);
				zaLegRangeRow.set(5, label);
				Double minRange = ZDBGeneralUtil.getOptionalDoubleAttr(child, "min", placeOfCall);//No I18N
				Double maxRange = ZDBGeneralUtil.getOptionalDoubleAttr(child, "max", placeOfCall);//No I18N
				zaLegRangeRow.set(3, minRange);
				zaLegRangeRow.set(4, maxRange);
				dao.addRow(zaLegRangeRow);
			}
		}

		/**
		 * Adds a ZALegendDetails row with key, colour, and optional sc and bp values for an
		 * instance. Unknown keys skip the element, and the colour is filtered before it is stored.
		 */
		private void visitElement_ZALegendMap(Element child, DataObject dao, Map cidMapping, String placeOfCall, HashMap<String, String> instKeyMap)
		throws Exception
		{
			Row zaLegDetRow = new Row("ZALegendDetails");//No I18N
			String instKey = ZDBGeneralUtil.getAttr(child, "i", true, placeOfCall);//No I18N
			if (instKeyMap.containsKey(instKey)) {
				String vciKey = instKeyMap.get(instKey);
				Integer cid = Integer.parseInt(vciKey);
				if (cidMapping.get(cid) == null) {
					return;
				}
				zaLegDetRow.set(1, cidMapping.get(cid));
				String key = ZDBGeneralUtil.getAttr(child, "k", true, placeOfCall);//No I18N
				zaLegDetRow.set(2, key);

				String color = ZDBGeneralUtil.getAttr(child, "c", false, placeOfCall);//No I18N
				if (color != null) {
					color = removeXSS(color);
					zaLegDetRow.set(3, color);
				}
				Boolean sc = ZDBGeneralUtil.getOptionalBooleanAttr(child, "sc", placeOfCall);//No I18N
				if (sc != null) {
					zaLegDetRow.set(4, sc);
				}
				Integer bflyPos = ZDBGeneralUtil.getOptionalIntAttr(child, "bp", placeOfCall);//No I18N
				if (bflyPos != null) {
					zaLegDetRow.set(5, bflyPos);
				}

				dao.addRow(zaLegDetRow);
			}
		}

		/**
		 * Rewrites the pivot criteria through instKeyMap and stores the row in pvcpMap under that
		 * text, replacing any saved row with the same criteria. visitElement_ZAAnalysisView adds
		 * it to the data object at the end, only if the text is non-empty.
		 */
		private void visitElement_ZAPVCritProp(Element child, Long viewId, String placeOfCall, HashMap pvcpMap, HashMap<String, String> instKeyMap)
		throws Exception
		{
			String cr = ZDBGeneralUtil.getAttr(child, "cr", false, placeOfCall);//No I18N
			String newCr = PivotUtil.getNewCritStr(cr, instKeyMap);

			newCr = PivotUtil.validatePvtCriteria(newCr, instKeyMap);
			Integer cs = ZDBGeneralUtil.getOptionalIntAttr(child, "cs", placeOfCall);//No I18N
			Row zaPvCrPropRow = new Row("ZAPVCritProp");//No I18N
			zaPvCrPropRow.set(2, viewId);
			zaPvCrPropRow.set(3, newCr);
			zaPvCrPropRow.set(5, "");
			if (cs != null) {
				zaPvCrPropRow.set(4, cs);
			}
			pvcpMap.put(newCr, zaPvCrPropRow);
		}
        
        
        //VMFILTERS
        protected void visitElement_ZAVMFilters(Element child, DataObject dao, Long viewId, DBConfig dbConfig, ZDBRequest req, String placeOfCall, Boolean isNewView,JSONObject vmfRptLvlMap) throws Exception
        {
            // Builds a ZAVMFilters row from a zavmf element. On dashboards the filter belongs to
            // the container object, and a filter that is disabled at report level or not related
            // to the view goes to unrelatedUfList instead of the data object. Otherwise the filter
            // is validated and added with its mapping and relation criteria rows. Any failure is
            // logged with context and rethrown.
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
                // Table-type objects skip the categorical mapping and the relation check.
                boolean isTable = "Table".equals(viewType) || "Report".equals(viewType) || "QueryTable".equals(viewType);
                zaVMFilterRow.set(2, vmfViewId);

                // The label must be non-blank both before and after filtering; a label that the
                // filter reduces to blank raises VMF_LABEL_NAME_IMPROPER.
                String label = ZDBGeneralUtil.getAttr(child, "lbl", true, placeOfCall);
                if (label.trim().isEmpty()) {
                    throw new ZDBException(VMF_LABEL_NAME_EMPTY, null, null);
                }
                label = removeXSS(label);
                if (label.trim().isEmpty()) {
                    throw new ZDBException(VMF_LABEL_NAME_IMPROPER, null, null);
                }
                zaVMFilterRow.set(10, label);

                // A label already used by a filter with the same owner in the data object, whether
                // from an earlier element or from rows appended for the dashboard, raises
                // DUPLICATE_VMFILTER_NAME.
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

                // The ex attribute is only logged; column 6 is always false.
                boolean exclude = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ex", placeOfCall, false);
                if (exclude) {
                    LOGGER.log(Level.INFO, "$$VMFDEBUG$$ ignoring exclude value as it is true");
                }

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

                // Absent values and the literal text "null" are stored as empty strings.
                String cr = ZDBGeneralUtil.getAttr(child, "cr", false, placeOfCall);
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

                // Column 22 holds the id of a variable named in the default display criteria, or
                // null.
                zaVMFilterRow.set(22, getVariableId(dbConfig, defdcr));
                zaVMFilterRow.set(17, defdcr);

                boolean customDateFilter = ZDBGeneralUtil.getOptionalBooleanAttr(child, "cdtfltr", placeOfCall, false);
                zaVMFilterRow.set(18, customDateFilter);

                boolean includeTime = ZDBGeneralUtil.getOptionalBooleanAttr(child, "it", placeOfCall, false);
                zaVMFilterRow.set(19, includeTime);

                boolean cascadeCr = ZDBGeneralUtil.getOptionalBooleanAttr(child, "cl", placeOfCall, false);
                zaVMFilterRow.set(20, cascadeCr);

                Long colId = cfId;
                // Dashboard filters skip the allowed column check.
                if (!allowedColIds.contains(colId) && !isDashView) {
                    try {
                        LOGGER.log(Level.SEVERE, "$$VMF_DEBUG$$ illegal column found isDashView: {0} allowedColIdsList: {1}  colId: {2} columnCount: {3}", new Object[]{isDashView, allowedColIds.stream().map(x -> x.toString()).collect(Collectors.joining(",")), colId, allowedColIds.size()});
                    } catch (Exception exp) {
                        LOGGER.log(Level.SEVERE, "error while printing logs  ");
                    }
                    throw new ZDBException(ZAErrorCodes.ILLEGAL_COLUMN, null, null, "ColId : " + colId);
                }
                if ((fieldType != null) && (fieldType.intValue() == 0)) {
                    Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                    visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
                    zaVMFilterRow.set(21, cfId);
                    zaVMFilterRow.set(5, "AGG_FORMULA");
                } else {
                    zaVMFilterRow.set(3, colId);
                }
                if (ZDBFormulaUtil.isSysFormulaOp(operation)) {
                    Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                    zaVMFilterRow = getFormulaRow(parentObjId, dao, zaVMFilterRow, req);
                }
                // On a dashboard, when the report-level map has an entry for the label, a disabled
                // entry keeps the filter out of the view.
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
                // Categorical filters on non-table objects get mapping rows from the map
                // attribute; on dashboards these instead adjust the filter row's column, and
                // nothing is returned.
                if (addontype.equals("CATEGORICAL") && !isTable) {
                    mapDao = visitElement_ZAVMFiltersMapping(map, zaVMFilterRow, req, vmfRptLvlMap, isDashView, dao);
                }
                if (isDashView && !isTable && !ZRRelUtil.isRowAllowedToAddInView(req, dao, viewId, zaVMFilterRow)) {
                    unrelatedUfList.put(label, zaVMFilterRow);
                    return;
                }
                // The filter row is added before its mapping rows.
                ZAOperationUtil.validateOperation(zaVMFilterRow, dbConfig.getDbID(), req);
                dao.addRow(zaVMFilterRow);
                if (mapDao != null) {
                    dao.append(mapDao);
                }
                // Relation criteria are read only when rcr is non-empty.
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

        /**
         * Reads map as a JSON object from table id to column id, both as text. Each table is
         * registered, and one mapping row tied to the filter's id is added per entry; an absent
         * map gives no rows. {"5":"9"} registers table 5 and adds a row for column 9.
         */
        private DataObject visitElement_ZAVMFiltersMapping(String map, Row zaVMFilterRow, ZDBRequest req, JSONObject vmfRptLvlMap, boolean isDashView, DataObject innerViewDataObject) throws Exception{
            Object vmfId = zaVMFilterRow.get(1);
            DataObject mapDao = new WritableDataObject();
            if(map == null) {
                map = "{}";
            }
            JSONObject Map = new JSONObject(map);
            Iterator keys = Map.keys();
            while(keys.hasNext())
            {
                String key = (String) keys.next();
                String columnId = (String) Map.get(key);
                Long colId = Long.parseLong(columnId);
                Long tableObjId=Long.parseLong(key);
                ViewConfigUtil.checkAndUpdateColIdTableIdMap(req,tableObjId);
                Row ZAVMFilterMapping = new Row("ZAVMFiltersMapping");
                ZAVMFilterMapping.set(2, vmfId);
                ZAVMFilterMapping.set(3, colId);
                mapDao.addRow(ZAVMFilterMapping);
            }
            if (!isDashView) {
                return mapDao;
            } else {
                ZAVMFilterDataUtil.modifyVMFRowColIdIfNeeded(zaVMFilterRow, mapDao, req, vmfRptLvlMap, innerViewDataObject,false);
                return null;
            }
        }

        /**
         * Each value is itself JSON text holding columnId and tableId as numeric strings plus an
         * enabled flag. userSelected defaults to false, a tableId of -1 is not registered, and
         * blank keys are skipped.
         */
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
                        if(!tableObjId.equals(-1l))
                        {
                            ViewConfigUtil.checkAndUpdateColIdTableIdMap(req,tableObjId);
                        }
                        Boolean enabled = mapObj.getBoolean("enabled");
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

		/**
		 * The variable name, with its first two characters and its last character removed, is
		 * looked up among the database's variables; criteria that name no variable give null.
		 */
		private Long getVariableId(DBConfig dbConfig, String defdcr) throws Exception {
		       String varName = ZRVariableUtil.getVariableName(defdcr);
                       if(varName != null) {
                               return dbConfig.getZRDBVarInfo().getVariableIdFromVariableName(varName.substring(2, varName.length () - 1));
                       }
			return null;
		}


        //VMFILTERS REL CRITERIA
        protected void visitElement_ZAVMFilterRelCriteria(Element child, DataObject dao, Row vmfRow, String placeOfCall, ZDBRequest req) throws Exception
        {
            // Adds the relation criteria row for a filter, tied to the filter's id holder in
            // column 1 of vmfRow. rop, aot, rst, rnr, rcr and rdcr fill it, and the add-on type is
            // the one the filter element itself carries.
            Row vmfRelRow = new Row("ZAVMFiltersRelCriteria");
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
            // Turns a user filter value into a ZACriteria row for the view. The filter must
            // already be in the data object under the same label. For existing views the value is
            // checked against the filter's allowed values, and it is marked temporary when it
            // differs from the filter's default.
            Long parentObjID = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
            // When the export default parameter is set, the values sent are ignored and every
            // filter's default is applied instead.
            boolean applyDefaultUf = ZDBExportUtil.getDefaultUFParam(req);
            if (applyDefaultUf) {
                appendZAVMFiltersValueInDataObject(req, dao, parentObjID, viewId, isNewView, placeOfCall);
                return;
            }
            String criteria = ZDBGeneralUtil.getAttr(child, "cr", true, placeOfCall);
            // A value counts as dashboard criteria only when isDashCr is true and the request
            // comes from a dashboard.
            boolean isDashView = ZDBGeneralUtil.getOptionalBooleanAttr(child, "isDashCr", placeOfCall, false);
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
            // For dashboard criteria, the VIEWID test uses comparator 1 instead of 0.
            crit = crit.and(new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, isDashView ? 1 : 0));
            Row row = dao.getRow("ZAVMFilters", crit);
            // A missing filter is an error, unless it is a dashboard value whose label is in
            // unrelatedUfList, in which case nothing is added.
            if (row == null) {
                if (!isDashView || !unrelatedUfList.containsKey(labelName)) {
                    throw new ZDBException(VMFILTER_REMOVED, null, null);
                }
            } else {
                // Values of a filter not set to all values are checked on existing views; an
                // invalid value is logged, and the security API decides whether to throw.
                Boolean isAllValues = (Boolean) row.get(11);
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
                    // A value other than the filter's default makes the criteria temporary, with
                    // type 2 instead of 1 passed to setDynCritType.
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
                        // Categorical filters store subtype 100 as 1 in the criteria.
                        if ((addOnType.equals("CATEGORICAL")) && (st.intValue() == 100)) {
                            st = Integer.valueOf(1);
                        }
                        zaCritRow.set(9, st);
                    }
                    // A formula id in the filter means an aggregate formula; po is then required.
                    Long cfId = (Long) row.get(21);
                    if (cfId != null) {
                        Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                        visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
                        zaCritRow.set(5, "AGG_FORMULA");
                    }
                    zaCritRow.set(10, row.get(8));
                    zaCritRow.set(6, criteria);
                    zaCritRow.set(7, displayCriteria);
                    // Column 12 is 2 when the value equals the filter's default criteria and 3
                    // otherwise; column 14 copies the filter's include-time flag from its column
                    // 19.
                    zaCritRow.set(12, Integer.valueOf(ZAVMFilterDataUtil.isDefaultUFCriteria(row, zaCritRow) ? 2 : 3));
                    ZDBContentCacheAPI.setDynCritType(zaCritRow, filterType, req);
                    zaCritRow.set(14, row.get(19));
                    if (ZDBFormulaUtil.isSysFormulaOp(operation)) {
                        Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
                        zaCritRow = getFormulaRow(parentObjId, dao, zaCritRow, req);
                    }
                    dao.addRow(zaCritRow);

                    ZAOperationUtil.validateOperation(zaCritRow, dbId, req);
                }
            }
        }

        /**
         * For uiType 1, the value's date range must lie inside the filter's range. Otherwise every
         * sent value must appear among the filter's criteria values or those of its relation
         * criteria: filter values A and B with A and C sent is invalid. An invalid value still
         * passes when the default display criteria in column 17 are non-empty and match
         * VAR_NAME_PATTERN.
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
            if (!validCr) {
                String defDispCr = (String) row.get(17);
                if (!defDispCr.equals("")) {
                    validCr = VAR_NAME_PATTERN.matcher(defDispCr).find();
                }
            }
            return validCr;
        }
        /**
         * Equal bounds are accepted; only a start before the original start or an end after the
         * original end fails.
         */
        private boolean isDateInRange(String value, String origCr, boolean isTimeIncluded, ZDBRequest req) throws Exception {
            Date[] valDts = ZADOParser.getDatesFromCrit(value, isTimeIncluded, req);
            Date[] origCrDts = ZADOParser.getDatesFromCrit(origCr,  isTimeIncluded, req);
            if(valDts[0].before(origCrDts[0]) || valDts[1].after(origCrDts[1])){
                return false;
            }
            return true;
        }

        /**
         * Stores a key and value pair for the chart; a missing v attribute is stored as the empty
         * string that DOM getAttribute returns. Only the summary label keys and the null value key
         * are checked for markup.
         */
        private void visitElement_ZAChartProp(Element child, DataObject dao, Long viewId, String placeOfCall,ZDBRequest req) throws Exception {
            Row zaChtPropRow = new Row("ZAChartProperty");
            zaChtPropRow.set(1, viewId);
            String key = ZDBGeneralUtil.getAttr(child, "k", false, placeOfCall);
            zaChtPropRow.set(2, key);
            String value = child.getAttribute("v");

            if(key.equals("zr_pvt_grand_sum_label") || key.equals("zr_pvt_sum_label")) {
                throwIfXSS(value,I18NAPI.getValForRequest(req, "zrpt.za.Summary_Label"),viewId);
            }
            else if(key.equals("zr_null_value")){
                throwIfXSS(value,I18NAPI.getValForRequest(req, "zrpt.za.null_value"),viewId);
            }
            zaChtPropRow.set(3, value);
            dao.addRow(zaChtPropRow);
        }

        /**
         * For PF on absolute date categorical, each value with an underscore must hold an integer
         * between its first and last underscore: X_3_Y passes, while X_a_Y and a value with a
         * single underscore throw. The first value with no underscore ends all checking. For
         * NUMBER, or COUNT on CATEGORICAL, values starting with CT must be "CT " followed by an
         * integer: "CT 10" passes, "CT x" throws.
         */
        private void validateNR(String addontype,String nrStr,String operation,int st) throws Exception 
        {
           List nrs = ZAFilterUtil.getCriteriaAsList(nrStr, true);
           if(operation.equals("PF") && addontype.equals("ABSDATECATEGORICAL"))
           {
               for(int i=0;i<nrs.size();i++)
               {
                   String nr = (String)nrs.get(i);
                   int index1 = nr.indexOf("_");
                   if(index1<0)
                   {
                       return;
                   }
                   int index2 = nr.lastIndexOf("_");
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
            
        /**
         * Turns a propc element into property rows of the view's single property set. Each child
         * must carry an id key known to instKeyMap or it is skipped, and children for the same
         * instance share one surrogate id through instKeyVsIdMap. The tag picks the property type:
         * double, string, colour, font, multi-value or threshold.
         */
        private void visitElement_ZDBPropertySet(Element child, DataObject dao, Long viewId, HashMap<String, String> instKeyMap, Long pvId, ZDBRequest req, String placeOfCall) throws Exception {
            NodeList childNodes = child.getChildNodes();
            HashMap<String, Object> instKeyVsIdMap = new HashMap<String, Object>(); // instance key vs generated id, shared by all property rows of this set
            for (int i = 0; i < childNodes.getLength(); i++) {
                // Called for every child node, but the set row is created only on the first call
                // per parser.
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
                    // A chart.missingValue property sets ShowMissingValueApplied on the request.
                    if (propName.equals("chart.missingValue")) {
                        req.setAttribute("ShowMissingValueApplied", true);
                    }
                    if (tagName.equals("zdbd")) {
                        Object doubleInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject)dao, propInstKey, propSetId, instKeyVsIdMap);
                        Double doublePropValue = ZDBGeneralUtil.getReqDoubleAttr(childEl, "dpv", placeOfCall);
                        // chart.cell.radius must lie between 0 and 5: 5 is kept, 6 throws
                        // INVALID_CELL_RADIUS.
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
                            // The field label used for the markup check depends on the property
                            // name, with the null value label for names not listed; a missing
                            // value is stored as an empty string.
                            String errMsg = propName.equals("chart.title") ? "zrpt.za.Chart_name" : propName.equals("funnel.conversion.label") ? "zrpt.za.Conversion_Label" : 
                                propName.equals("chart.description") ? "zrpt.za.Description" : (propName.indexOf("chart.threshold")!= -1 ? "zrpt.za.threshold_name" : 
                                (propName.equals("chart.axis.label") ? "zrpt.za.Axis_label" : ( propName.equals("forecast.legendName") ? 
                                "zrpt.za.Forecast_Legend_Title" : "zrpt.za.null_value"))) ;
                            throwIfXSS(stringPropValue, I18NAPI.getValForRequest(req, errMsg), viewId);
                        } else {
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
                        // The colour type is required, while the start and end colours are
                        // optional.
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
                        // A missing value is stored as "-NA-".
                        multiPropValue = multiPropValue == null ? "-NA-" : multiPropValue;
                        Row zdbMultiProp =new Row("ZAMultiValueProp");
                        zdbMultiProp.set(2,multiInstID);
                        zdbMultiProp.set(3,multiPropValue);
                        zdbMultiProp.set(4, propName);
                        dao.addRow(zdbMultiProp);
                    }
                    else if (tagName.equals("zdbt")) {
                        Object propInstID = ZDBPropSet.getSurrogateKeyAsID((WritableDataObject) dao, propInstKey, propSetId, instKeyVsIdMap);
                        // The add-on type and operation are required for a threshold.
                        String aot = ZDBGeneralUtil.getAttr(childEl, "aot", true, placeOfCall);
                        String op = ZDBGeneralUtil.getAttr(childEl, "op", true, placeOfCall);
                        Long colId = ZDBGeneralUtil.getOptionalLongAttr(childEl, "cno", placeOfCall);
                        Long fColId = ZDBGeneralUtil.getOptionalLongAttr(childEl, "fno", placeOfCall);
                        Row zaTholdRow = new Row("ZATholdInst");
                        zaTholdRow.set(1, propInstID);
                        zaTholdRow.set(2, propName);
                        zaTholdRow.set(6, aot);
                        zaTholdRow.set(5, op);
                        // Threshold rows store cno in column 3 when it is given, and fno in column
                        // 4 otherwise.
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
        /**
         * One property set row per parser, created lazily for the view in the data object's first
         * ZAAnalysisView row, so every propc element shares it.
         */
        Row viewPropSetRow = null;
        private Row getViewPropSetRow(DataObject data) throws DataAccessException {
            if(viewPropSetRow== null){
                Object viewId = data.getFirstValue("ZAAnalysisView",1);
                viewPropSetRow = new Row("ZAPropertySet");
                viewPropSetRow.set(3,viewId);
                data.addRow(viewPropSetRow);
            }
            return viewPropSetRow;
        }

        /**
         * Fetches the dashboard's config before appending its timeline rows;
         * appendTLRowsToDoForDashView appends without that fetch.
         */
        public void appendZRTLRowsToDoForDashView(DataObject dao,Long dashObjId,Long viewId,ZDBRequest req) throws Exception {
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashObjId, req);
            vc.fetchConfig(req);
            dao.append(vc.getTLDO());
        }
        
        /**
         * Copies the dashboard's saved user filter rows into the inner view's data object. With an
         * empty report-level map, every filter goes to unrelatedUfList. Otherwise each label must
         * have an entry, since org.json getString throws for a missing key, and disabled or
         * unrelated filters go to the list. Related filters have their column id adjusted and are
         * added with their relation criteria row.
         */
        public void appendVMFRowsToDoForDashView(DataObject dao,Long dashObjId,Long viewId, Long configId, ZDBRequest req) throws Exception {
            Long startTime  = System.currentTimeMillis();
            DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashObjId, req);
            Iterator<Row>ite = dvc.getVMFDo(req).getRows("ZAVMFilters");
            JSONObject rptLvlMap = ZDBDashBoardUFUtil.checkAndGetRptLvlVMFilterMap(configId, dvc, req);
            while(ite.hasNext()){ 
                Row vmfRow = ite.next();
                String labelName = (String) vmfRow.get(10);
                if(rptLvlMap.length() < 1) {
                    unrelatedUfList.put(vmfRow.get(10).toString(), vmfRow);
                    continue;
                }
                JSONObject ufDetails = new JSONObject(rptLvlMap.getString(labelName));
                if(!ufDetails.getBoolean("enabled")){ 
                    unrelatedUfList.put(vmfRow.get(10).toString(), vmfRow);
                    continue;
                }
                ZAVMFilterDataUtil.modifyVMFRowColIdIfNeeded(vmfRow, dvc.getvmfMapDO(), req, rptLvlMap, dao, true); 
                
                if(ZRRelUtil.isRowAllowedToAddInView(req,null,viewId,vmfRow)){
                    dao.addRow(vmfRow);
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
        /**
         * Drill details collected across zadl elements, keyed by column id and operation joined
         * together: 42 and "SUM" give "42SUM".
         */
        HashMap colIdVsDrill  = null;
        /**
         * drl is a JSON array of string maps whose id fields are numeric text. Each entry fills
         * the single ZDBDrillDown row's columns and adds an item to colIdVsDrill; an empty array
         * adds no row but still sets colVsDrill.
         */
        private void visitElement_ZAChartDrillDown(Element child, DataObject dao, Long viewId,ZDBRequest req,String placeOfCall) throws Exception {
            String drillDet = ZDBGeneralUtil.getAttr(child, "drl", true, placeOfCall);
            Type token = new TypeToken<Collection<Map<String,String>>>(){}.getType();
            Gson gson = new GsonBuilder().create();
            List<Map> drillList = gson.fromJson(drillDet, token);
            // Created once per parser, so details from several zadl elements collect in one map.
            if(colIdVsDrill == null){ colIdVsDrill = new HashMap(); }
            if(!drillList.isEmpty()){
                Row drillDownRow = new Row("ZDBDrillDown");
                UniqueValueHolder uvh  = (UniqueValueHolder)drillDownRow.get("ID");
                ZDBPackageAccessUtil.generateValue("ZDBDrillDown", uvh);
                for(Map drillEl:drillList){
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
                     colIdVsDrill.put(colId+oper, drillDetails);
                    }
                    dao.addRow(drillDownRow);
                 }
                 req.setAttribute("colVsDrill",colIdVsDrill);
            
        }
        /**
         * Optional attributes copied into the drill map when present.
         */
        public static final String[] DRILL_OPT_DC_KEYS = {"DCCID", "DCAOT", "DCOP", "DCTID"};//NO I18N
        /**
         * Puts the drill criteria, level, path and direction into DrillInfo and sets
         * ZADRILL_APPLIED. Any DRILL_OPT_DC_KEYS attribute present is copied too, and their
         * presence is logged once.
         */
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
            req.setAttribute("DrillInfo", hm);
            req.setAttribute("nxtdrillChartColour",nextChartColor);
            req.setAttribute("ZADRILL_APPLIED", Boolean.TRUE);
            
        }
        /**
         * Adds a widget config row with a generated id and required pos, key and value. Nested
         * zawds elements add font settings, and nested zacf elements add custom formats tied to
         * this widget and its pos.
         */
        private void visitElement_ZAWidget(Element child, DataObject dao, Long viewId, String placeOfCall, ZDBRequest req) throws Exception {
            Row zaWidget = new Row("ZAWidgetConfig");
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
        /**
         * Adds the font settings only when ff, fs, fw and clr are all present; ta is optional.
         */
        private void configParseZAWidgetProperty(DataObject dao, UniqueValueHolder uvh, Element element, String placeOfCall) throws Exception {
            JSONObject settingsJSON = ZDBGeneralUtil.getAttrAsJSONObject(element, "value", true, placeOfCall);
            String fontName = settingsJSON.optString("ff");
            Integer fontSize = ZDBGeneralUtil.getOptionalInt(settingsJSON, "fs", placeOfCall);
            String fontStyle = settingsJSON.optString("fw");
            Integer fontColor = ZDBGeneralUtil.getOptionalInt(settingsJSON, "clr", placeOfCall);
            if((fontName.isEmpty() || fontSize == null || fontStyle.isEmpty() || fontColor == null)) {
                return;
            }
            String textAlign = settingsJSON.optString("ta",null);
            Row settingsRow = ZDBMetaDataUtil.createZAWidgetProperty(uvh, fontName, fontSize, fontStyle, fontColor, null, textAlign);
            dao.addRow(settingsRow);
        }
        /**
         * The layout defaults to 1.
         */
        private void visitElement_ZAWidgetLayout(Element child, DataObject dao, Long viewId, String placeOfCall) throws Exception {
            Row zaWidgetLayout = new Row("ZAWidgetLayout");
            zaWidgetLayout.set(1,viewId);
            Integer layout = ZDBGeneralUtil.getOptionalIntAttr(child, "layout", placeOfCall);
            if(layout == null) {
                layout = 1;
            }
            zaWidgetLayout.set(2, layout);
            dao.addRow(zaWidgetLayout);
        }

        /**
         * Adds one key value row per JSON entry. A null value is kept as an empty string only for
         * the annotation text key and is skipped for all others.
         */
        private void configParseZAWidgetKeyValue(DataObject dao, Long viewId, Element element) throws Exception
        {
            JSONObject keyValueJSON = ZDBGeneralUtil.getAttrAsJSONObject(element, "value", false, null);
            Iterator<String> keys = keyValueJSON.keys();
            while(keys.hasNext()){
                String key =  keys.next();
                String value = keyValueJSON.getString(key);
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
            // Every attribute except ct is optional and stored as given; isall, isrel and dr stay
            // as text.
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
         * Applies a timeline value as criteria. With the export default parameter, the dashboard
         * timeline's saved value is used instead. Otherwise cr, dcr, aot, op and st are required,
         * and the timeline column mapping comes from the current dashboard element when the
         * request has one, or from tlcolmapid otherwise.
         */
        protected void visitElement_ZRTimelineValue(Element child, DataObject dao, Long viewId,Boolean isNewView, String placeOfCall, ZDBRequest req,Long dbId) throws Exception
        {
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
         * Needs the current dashboard element on the request, and does nothing unless that element
         * applies dashboard global filters. The dashboard's timeline rows are appended when none
         * are present, and the first row's criteria is applied. Text starting with "R " uses
         * operation PF and subtype 100; any other text uses ABS and 107; both use
         * ABSDATECATEGORICAL.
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
            if(!dao.getRows("ZRTimelineDet", crit).hasNext())
            {
                appendTLRowsToDoForDashView(dao,dashboardID,viewId,req);
            }
            Row tlRow = dao.getRow("ZRTimelineDet");
            if(tlRow==null)
            {
                return;
            }
            String criteria = (String)tlRow.get(3);
            String displayCriteria = criteria;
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
         * The criteria row comes from the timeline column fetcher for the mapped date column;
         * without it, or without a timeline row, nothing is added. Otherwise the row is filled and
         * marked 8 in column 12 when it matches the timeline default, or 7 when it does not, and
         * the request is flagged as filtered and temporary.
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
            zaCritRow.set(12,Integer.valueOf(ZAVMFilterDataUtil.isDefaultTimeLineCriteria(tlRow,zaCritRow)?8:7));
            ZDBContentCacheAPI.setDynCritType(zaCritRow, 3, req);
            req.setAttribute("IS_TEMP",true);
            dao.addRow(zaCritRow);
            ZAOperationUtil.validateOperation(zaCritRow, dbId, req);
        }

        /**
         * Adds one property row holding view, key and value.
         */
        protected void visitElement_ZDBDBObjectProps(DataObject dao, Long viewId, String propKey, String propValue) throws Exception
        {
            Row dbobjprop = new Row("ZDBDBObjectProps");
            dbobjprop.set(1, viewId);
            dbobjprop.set(2, propKey);
            dbobjprop.set(3, propValue);
            dao.addRow(dbobjprop);
        }

        protected void visitElement_ZRThemeProp(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall) throws Exception
        {
            String propKey = ZDBGeneralUtil.getAttr(child, "k", false, placeOfCall);
            // A missing v attribute gives an empty string, which is stored as the property value.
            String propValue = child.getAttribute("v");
            visitElement_ZDBDBObjectProps(dao, viewId, propKey, propValue);
        }

        protected void visitElement_ZACompactPivotProp(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall) throws Exception{
            String propKey = ZDBGeneralUtil.getAttr(child, "k", false, placeOfCall);
            String propValue = ZDBGeneralUtil.getAttr(child, "v", false, placeOfCall);
            // Only compactIndent with the value 1, 2 or 3 is stored; k and v must both be present.
            if(propKey.equals("compactIndent") && (propValue.equals("1")||propValue.equals("2")||propValue.equals("3"))){
                visitElement_ZDBDBObjectProps(dao, viewId, propKey, propValue);
            }
        }

        /**
         * Each zavcitotalfunc child whose instkey maps to an instance and whose oper is not ACTUAL
         * becomes a ZAShowTotalAsInst row holding the instance, oper, and type parsed as an
         * integer.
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

                        if (instKeyMap.get(instKey) != null && !oper.equals("ACTUAL"))
                        {
                                String type = ZDBGeneralUtil.getAttr(childEl, "type", true, placeOfCall);

                                Row showTotalAsRow = new Row("ZAShowTotalAsInst");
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
         * Fills the ZAPivotViewProps row added for pivot views. cs, rs, cg and rg go to columns 2
         * to 5 in that order, and all four must be integers.
         */
        protected void visitElement_ZAPivotViewProps(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall) throws Exception
        {

            String rowSubTotal = ZDBGeneralUtil.getAttr(child, "rs", false, placeOfCall);
            String rowGrandTotal = ZDBGeneralUtil.getAttr(child, "rg", false, placeOfCall);
            String columnSubTotal = ZDBGeneralUtil.getAttr(child, "cs", false, placeOfCall);
            String columnGrandTotal = ZDBGeneralUtil.getAttr(child, "cg", false, placeOfCall);
            Row pivotViewPropRow=dao.getFirstRow("ZAPivotViewProps");
            pivotViewPropRow.set(1,viewId);
            pivotViewPropRow.set(2,Integer.parseInt(columnSubTotal));
            pivotViewPropRow.set(3,Integer.parseInt(rowSubTotal));
            pivotViewPropRow.set(4,Integer.parseInt(columnGrandTotal));
            pivotViewPropRow.set(5,Integer.parseInt(rowGrandTotal));
        }

        /**
         * Adds a conditional format for a data instance, optionally limited to a row instance and
         * a column instance, then one condition row per zacond child. The text "null" means no row
         * or column instance. Any other key unknown to instKeyMap skips the whole format, and so
         * does a data key that resolves to nothing.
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
            if (!rowInst.equals("null") && instKeyMap.get(rowInst)==null )
            {
                return;
            }
            if (!colInst.equals("null") && instKeyMap.get(colInst)==null )
            {
                return;
            }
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
            // The format's generated id holder is passed to each condition, which refers to it.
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
         * Adds one condition of a conditional format, reusing any format, KPI and text-function
         * rows that already match and creating new ones otherwise. Colours are upper-cased first,
         * and kpi and tf are JSON objects holding their settings. Creating any new row sets
         * CONDFORMCONFIGMOD on the request.
         */
        protected void visitElement_ZACondList(Element child, DataObject dao, UniqueValueHolder uvh, Long viewId, String placeOfCall, ZDBRequest req) throws Exception
        {
            String condition = ZDBGeneralUtil.getAttr(child, "cond", true, placeOfCall);
            String formatValue = ZDBGeneralUtil.getAttr(child, "fv", true, placeOfCall);
            String fontCol = ZDBGeneralUtil.getAttr(child, "ftd", true, placeOfCall).toUpperCase();
            String bgCol = ZDBGeneralUtil.getAttr(child, "bgd", true, placeOfCall).toUpperCase();
            Object textAlign = ZDBGeneralUtil.getAttr(child, "ta", false, placeOfCall);
            Object kpi = ZDBGeneralUtil.getAttr(child, "kpi", false, placeOfCall);
            Object kpiIcon = null, iconCol=null,  iconOpt=null, iconPlacement=null, iconAlign=null, uvhKpi=null;
            Object textFunc = ZDBGeneralUtil.getAttr(child, "tf", false, placeOfCall);
            Object textPrefix=null, textReplacement=null, textSuffix=null, uvhText=null;
            boolean textBold=false, textItalic=false;
            boolean isConfigModified=false;
            // The database id comes from column 7 of the ZDBDBObject row that
            // visitElement_ZDBDBObject added.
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
            // A ZAPivotFormatCriteria row stamped with the current time is added when the request
            // has no PVT_CF_ entry for this database and ZACondFormUtil reports -1 for it.
            if(req.getAttribute(reqKey)==null && ZACondFormUtil.getModifiedTime(dbID)==-1){
                Row zaPivotFormatCriteria = new Row("ZAPivotFormatCriteria");
                zaPivotFormatCriteria.set(1, dbID);
                zaPivotFormatCriteria.set(2, System.currentTimeMillis());
                dao.addRow(zaPivotFormatCriteria);
            }
         
            // Reusable rows are appended first, so the lookups below can find them.
            ZACondFormUtil.appendDaoForReusability(dao, dbID, req);
            // The lookup matches on font colour, background colour, alignment and database.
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
            
            if(isConfigModified){
                req.setAttribute("CONDFORMCONFIGMOD", true);
            }
            
            // Columns 3 and 4 are left null. The condition holds its format, KPI and text ids,
            // each of which stays null when not given.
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
         * A merged custom format is added only for a known instkey, together with the merge-axis
         * rows built for its id.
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
            dao.append(ZACustomFormat.getViewColMergeAxisDO(dao,customFormatUVH));
        }

        /**
         * Adds a custom format tied to one instance. The instance row is found by its id holder so
         * date formats can follow its type, and then the format and its mapping row are added.
         */
        private void visitElement_ZACustomFormatVCI(Element child, DataObject dao, Long viewId, UniqueValueHolder viewColInstUVH, String placeOfCall, int order, ZDBRequest req) throws Exception
        {
            Row zaCustomFormat = ZACustomFormat.getZACustomFormatRow(child, viewId, placeOfCall, Integer.toString(order), req);
            UniqueValueHolder customFormatUVH = (UniqueValueHolder) zaCustomFormat.get(1);
            Criteria cr = new Criteria(new Column("ZAViewColInst",1),viewColInstUVH,0);
            Row vciRow = dao.getRow("ZAViewColInst",cr);

            ZACustomFormat.updateDateTypeFormatsInRow(child,vciRow,zaCustomFormat,placeOfCall);
            dao.addRow(zaCustomFormat);
            dao.addRow(ZACustomFormat.getViewColMapping(customFormatUVH, viewColInstUVH));
        }

        /**
         * Adds a custom format tied to a widget, using the widget's pos.
         */
        private void visitElement_ZACustomFormatWidget(Element child, DataObject dao, Long viewId, UniqueValueHolder widgetConfigUVH, String placeOfCall, String pos, ZDBRequest req) throws Exception
        {
            Row zaCustomFormat = ZACustomFormat.getZACustomFormatRow(child, viewId, placeOfCall, pos, req);
            UniqueValueHolder customFormatUVH = (UniqueValueHolder) zaCustomFormat.get(1);

            dao.addRow(zaCustomFormat);
            dao.addRow(ZACustomFormat.getWidgetConfigMapping(customFormatUVH, widgetConfigUVH));
        }

        /**
         * Adds the geo role, which may be null, for an instance.
         */
        private void visitElement_GeocatCol(DataObject dao, Element child, String placeOfCall, UniqueValueHolder uvh) throws Exception
        {
            Integer geoRole = ZDBGeneralUtil.getOptionalIntAttr(child, "grl", placeOfCall);

            Row geoDet = new Row("ZRVCGeoDetails");

            geoDet.set(1, uvh);
            geoDet.set(2, geoRole);

            dao.addRow(geoDet);
        }
    	/**
         * For adding view filter values into data object
         * @throws Exception
         */
     protected void appendZAVMFiltersValueInDataObject(ZDBRequest req, DataObject dao, Long parentObjID, Long viewId, Boolean isNewView, String placeOfCall)throws Exception{
    	
         // On dashboards, the saved dashboard filters are appended when the data object has none
         // for the dashboard, and the current element says whether filters are shown and whether
         // dashboard global filters apply.
         boolean fromDashboard = req.getBooleanParam("FROMDASHBOARD", false);
         boolean isShowVMFilter = true;
         boolean isApplyDashVMFilter = false;
         if(fromDashboard){
        	 /**
        	  * Check the user's configured vm filter for ZADashboard. If already configured, we will not append them */
        	 Long dashboardID = (Long) req.getAttribute("__REQ_CONOBJID");
        	 Criteria crit = new Criteria(new Column("ZAVMFilters", "VIEWID"), dashboardID, 0);
        	/**
        	 *  get the user's dashboard elem config to check what vm filters to be appended for viewing */
        	 ZDBDElement elem = (ZDBDElement) req.getAttribute("CURRENT_DASHBOARD_ELEM");
        	 DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardID, req);
        	 Long configId = ZDBDashboardUtil.checkNGetConfigIdFromRequest(req, viewId, dvc);
        	 if(!dao.getRows("ZAVMFilters", crit).hasNext()){
        		 appendVMFRowsToDoForDashView(dao, dashboardID, viewId, configId, req);
        	 }
        	 isShowVMFilter = elem.isShowVMFilter();
        	 isApplyDashVMFilter = elem.isApplyDashGlobalFilters();
         }
         Iterator rows = null;
         // Shown and not global: this view's filters. Shown and global: every filter in the data
         // object. Not shown and not global: nothing. Not shown but global: filters matched on
         // VIEWID with comparator 1. Outside dashboards the first case applies.
         if (isShowVMFilter && !isApplyDashVMFilter) {
        	 Criteria crit = new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, 0);
             rows = dao.getRows("ZAVMFilters", crit);
         }
         else if (isShowVMFilter && isApplyDashVMFilter) {
             rows = dao.getRows("ZAVMFilters");// All the vm filters in the data object
         }
         else if (isShowVMFilter || !isApplyDashVMFilter) {
        	 return;
         }
         else {
        	 Criteria crit = new Criteria(new Column("ZAVMFilters", "VIEWID"), viewId, 1);
             rows =  dao.getRows("ZAVMFilters", crit);// vm filters not configured for this view
         }
         while (rows.hasNext()) {
             Row row = (Row) rows.next();
             String criteria = (String) row.get("DEFAULTCRITERIA");
             String displayCriteria = (String) row.get("DEFAULTDISPLAYCRITERIA");
             boolean exclude = (Boolean) row.get("EXCLUDE");
             // An Others marker in the default makes the criteria every other value: CRITERIA
             // "A,B,C" with default "A,$$$Others$$$," leaves "B,C" and sets exclude.
             if (criteria.contains("$$$Others$$$,")) {
                 ArrayList<String> defaultCrList = new ArrayList<>(Arrays.asList(criteria.split(",")));
                 ArrayList<String> crList = new ArrayList<>(Arrays.asList((((String) row.get("CRITERIA")).split(","))));
                 crList.removeAll(defaultCrList);
                 criteria = crList.toString().replace("[", "").replace("]", "").replace(", ", ",");
                 exclude = true;
             }
             else if (criteria.isEmpty()) {
                 String actualCriteria = (String) row.get("CRITERIA");
                 if (actualCriteria.contains("$$$Others$$$")) {
                     continue;
                 }
                 criteria = (String) row.get("CRITERIA"); // No I18N
             }
             else if (row.get("VARIABLE_ID") != null) {
                 String emailID = (String) req.getAttribute("CURRENTEMAILID");
                 long zuid = ZDBZIDUtil.getZUIDFromEmailId(emailID);
                 String[] valueOfVar = ZAVMFilterUtil.getValueOfVar(row, viewId, req,
                         zuid, emailID);
                 criteria = valueOfVar[0];
             }
             req.setAttribute("ZADFILTER_APPLIED", Boolean.TRUE);
             Row zaCritRow = new Row("ZACriteria");
             String operation = (String) row.get(5);
             zaCritRow.set(2, viewId);
             zaCritRow.set(3, row.get(3));
            zaCritRow.set(13,  row.get(21));
             zaCritRow.set(4, (String) row.get(4));
             zaCritRow.set(5, operation);
             zaCritRow.set(8, Boolean.valueOf(exclude));
             Integer st = (Integer) row.get(7);
             if (st != null) {
                 zaCritRow.set(9, st);
             }
             // A filter on an aggregate formula copies the formula rows from the table the row
             // belongs to.
             Long cfId = (Long) row.get(21);
             if(cfId != null) {
            	Long tblObjId = ViewConfigUtil.getTblObjIdForTheRow(row, 3, 21, req);
        		visitElement_AggFormula(tblObjId, dao, cfId, req, placeOfCall);				
        		zaCritRow.set(5, "AGG_FORMULA");//No I18N    				
     		 }
             zaCritRow.set(10, row.get(8));
             zaCritRow.set(6, criteria);
             zaCritRow.set(7, displayCriteria);                
             // Column 12 is 2 for a default value and 3 otherwise; column 14 copies the
             // include-time flag.
             zaCritRow.set(12, Integer.valueOf(ZAVMFilterDataUtil.isDefaultUFCriteria(row, zaCritRow) ? 2 : 3));
             zaCritRow.set(14, row.get(19)); // alias
             if(ZDBFormulaUtil.isSysFormulaOp(operation)) {
            	 zaCritRow = getFormulaRow(parentObjID, dao, zaCritRow, req);
             }
             dao.addRow(zaCritRow);
         }
     	}
    
    }
    /**
     * Splits a date range criteria into start and end dates. The first character is skipped along
     * with any following spaces; the start runs to the first dash, and the end runs from that dash
     * to the next comma or the end of the text. A value with no dash is logged with its positions
     * and the exception rethrown. The DATETIME format is used when time is included.
     */
    public static Date[] getDatesFromCrit(String value, boolean isTimeIncluded,
            ZDBRequest req) throws Exception {
        int startPos = 0;
        startPos++;
        startPos = ZAFilterUtil.skipWhiteSpace(value, startPos);
        int j = value.length();
        int index = value.indexOf('-', startPos);
        String startDate = new String();
        try {
            startDate = value.substring(startPos, index).trim();
            startPos = index;
        } catch (StringIndexOutOfBoundsException e) {
            RequestLogUtil
                    .addToAddtnlLogParams(
                            req,
                            "Date Range Criteria Value : "
                                    + value
                                    + ", Index of '-' : "
                                    + index
                                    + ", Start Position : "
                                    + startPos);
            throw e;
        }
        while (startPos < j && (value.charAt(startPos) != ',')) {
            startPos++;
        }
        String endDate = value.substring(index + 1, startPos).trim();
        DateFormat df = isTimeIncluded ? ZAConstants.DATETIME_FORMAT
                .get() : ZAConstants.DATE_FORMAT.get();
        Date startDt = df.parse(startDate);
        Date endDt = df.parse(endDate);
        return new Date[]{startDt, endDt};
    }
    //update rows values of the do based on user criteria and operation type
    public static void preProcessInputDO(DataObject data, ZDBRequest zdbReq) throws Exception{
		//make necessary updation in do based on operation
		if(data != null) {
        	// checkData runs first because the loop below calls hashCode on columns 4, 6 and 7,
        	// which checkData guarantees are set.
        	checkData(data, zdbReq);
        	Iterator iterator = data.getRows("ZAViewColInst");
			// Built at most once, on the first row that needs it, and shared by later rows.
			Object[] doArray = null;
        	while(iterator.hasNext()) {
        		Row row = (Row) iterator.next();
				String operation = (String) row.get(4); 
				int opCode = operation.hashCode();
				String addOnType = (String) row.get(6);
				int addOnTypeCode = addOnType.hashCode();
				ZAOperation opInst = OperationUtil.getZAOperation(opCode);
				// Date-aggregate operations become DIMENSIONAL on the colour axis and MEASURE
				// elsewhere; the chain below still runs and may change the row again.
				if(opInst.isDtAggregate()){
					int viewTypeCode = row.get(7).hashCode();
					if(viewTypeCode == ZADataConstants.COLORAXIS) {
						row.set(5, "DIMENSIONAL");
					} else {
						row.set(5, "MEASURE");
					}
					data.updateRow(row);
				}
				// MEACATEGORY becomes DIMENSIONAL and AGG_FORMULA becomes MEASURE. Among the
				// grouping operations, only CONTINUOUS on absolute dates (which becomes MEASURE)
				// and DISCRETE (which becomes DIMENSIONAL) change.
				if(opCode == MEACATEGORY) {
								row.set(5, "DIMENSIONAL");
						data.updateRow(row);
				}

				else if(opCode == AGG_FORMULA) {
					row.set(5, "MEASURE");
					data.updateRow(row);

				}
				else if(opCode == GROUPBY || opCode == ZADataConstants.GEO || opCode == CONTINUOUS || opCode == DISCRETE) {
					if(addOnTypeCode == ABSDATECATEGORICAL && opCode == CONTINUOUS) {
							row.set(5, "MEASURE");
						data.updateRow(row);
					} else if(opCode == DISCRETE) {
							row.set(5, "DIMENSIONAL");
						data.updateRow(row);
					}
				}
				else if(opCode == COUNT && (addOnTypeCode == STRINGCONTINUOUS || addOnTypeCode == CATEGORICAL)){
					Object xOrYRow = null;
					boolean process = true;
					int viewTypeCode = row.get(7).hashCode();
					if(viewTypeCode == XAXIS || viewTypeCode == YAXIS) {
						if(doArray == null) {
							doArray = ZDBAnalysisUtil.getDOAsArray(data);
						}
						xOrYRow = viewTypeCode == XAXIS ? ((doArray[1] == null) ? doArray[7] : doArray[1]) : doArray[0];
						process = xOrYRow != null;
					}
					if(process){ //The other axis field exists (or the field is on neither axis): treat the count as a numeric measure
								row.set(5, "MEASURE");
								row.set(6, "NUMBER");
						data.updateRow(row);
						continue;
					} else if(doArray[0] == null && doArray[1] instanceof Row
							|| doArray[1] == null && doArray[0] instanceof Row){ //If one of the axes fields exist, check whether the other exists, if not assign the field value to the other axis
						row.set(4, "GROUPBY");
					}
					}
				else if(opCode == COUNT && addOnTypeCode == ABSDATECATEGORICAL){
					if(doArray == null) {
						doArray = ZDBAnalysisUtil.getDOAsArray(data);
					}
					if(doArray[1] == null && doArray[0] instanceof Row
						|| doArray[0] == null && doArray[1] instanceof Row) {
							row.set(5, "DIMENSIONAL");
					}
					else {
								row.set(6, "NUMBER");
					}
					data.updateRow(row);
				}
        	}
        }
	}
    	/**
    	 * Check for not null constraints
    	 * @throws Exception
    	 */
    public static void checkData(DataObject data, ZDBRequest req) throws Exception {
        // Rejects a row whose listed column is null or holds the text "null" in any case with
        // spaces around it, so " NULL " fails too. The browser check runs before the error, which
        // names the support address, the product, the row and the column index.
        ZDBDomainMap dm = req.getDomainMap();
        for (String table : NULL_CHECK_COLS.keySet()) {
            Iterator rowIterator = data.getRows(table);
            if (rowIterator != null) {
                int[] cols = NULL_CHECK_COLS.get(table);
                int colLength = cols.length;
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    for (int i = 0; i < colLength; i++) {
                        Object val = row.get(cols[i]);
                        if (val == null || val.toString().toLowerCase().trim().equals("null")) {
                            ZDBCommonExceptionAPI.checkAndThrowIfBrowserNotAllowed(req, dm.getProductName(req));
                            throw new ZDBException(ZAErrorCodes.NULL_COL_NOT_ALLOWED, new Object[]{dm.getSupportMailId(req),
                                    dm.getProductName(req)}, null, row, Integer.valueOf(cols[i]));
                        }
                    }
                }
            }
        }
    }
    	/**
    	 * get the allowed columns/table ids
    	 * @throws Exception
    	 */
    public static void updateAllowedCols(Long pvId,Long objId,ZDBRequest req,HashSet allowedColIds) throws Exception {
    	// Adds every user-visible column id and formula id of each table among the view's fields
    	// to allowedColIds, and records each id's table in the two request maps. The set only
    	// grows, so repeat calls add to it.
    	FieldOutput fo = ZRFieldTableUtil.getFields(new FieldInput(pvId,objId,-1,req,null,null));
    	Collection<FieldTab> fts = fo.getFields();
    	Iterator<FieldTab> ite = fts.iterator();
    	Map<Long, Long> colIdTblIdMap = ViewConfigUtil.getColIdTablIdMapFromReq(req);
    	Map<Long, Long> formulsIdTblIdMap = ViewConfigUtil.getFormulaIdTablIdMapFromReq(req);
		while(ite.hasNext()) {
			ViewConfig tblConfig = null;
			FieldTab ft = ite.next();
			Long tblObjId =  (Long) (ft.getTblInfo())[3];
			tblConfig = ZDBCacheAPI.getConfig(tblObjId,req);
			Iterator colIte = tblConfig.getUserViewColIds(req, true).iterator();
			while(colIte.hasNext()) {
				Object colId = colIte.next();
				allowedColIds.add(colId);
				colIdTblIdMap.put((Long) colId, tblObjId);
			}
			Iterator formulaColIte = tblConfig.getFormulaConfigDet(req).keySet().iterator();
			while(formulaColIte.hasNext()) {
				Object colId = formulaColIte.next();
				allowedColIds.add(colId);
				formulsIdTblIdMap.put((Long) colId, tblObjId);
			}
			// The maps are the same objects on each pass; storing them on the request keeps them
			// available for later lookups such as getFormulaRow.
			req.setAttribute("COLIDTABLEIDLIST", colIdTblIdMap);
			req.setAttribute("FORMULAIDTABLEIDLIST", formulsIdTblIdMap);
		}
	 }
    
}
