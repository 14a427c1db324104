/*
 * Turns an XML dashboard request into a WritableDataObject of configuration rows. getDOfromRequest
 * caches the result on the request. convertToDO checks the root, records the dashboard's inner
 * views and new-widget parent ids as request attributes, and passes the zadata/dbobj element to
 * DOParser. DOParser builds or loads the ZDBDBObject row, fills allowedColIds and the
 * column-to-table attributes, then sends each child element to a filter, timeline or RAF visitor.
 * TableGridDOParser handles a single dcdet node per grid view, and constructZAVMFilter copies
 * stored filter rows for a dashboard.
 */
package com.adventnet.zoho.za;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parse the request data and map it to Dataobject for any change of configuration
 */
public class ZDBDashBoardUFDOParser extends ZADOParser
{
    public Long ufParentTableObjID = null;

	private static final Logger LOGGER = Logger.getLogger(ZDBDashBoardUFDOParser.class.getName());
    /**
     * Parse the request data and return as data object
     *
     * @param req Request
     * @return WritableDataObject Dataobject parsed form req
     * @throws Exception throws the Exception
     */
    public static WritableDataObject getDOfromRequest(ZDBRequest req) throws Exception 
    {
        WritableDataObject data;
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "htmlfilter");
        // The parsed object is cached under the "__ZDB__DASHBOARDREQ_DO" request attribute, so
        // later calls in the same request skip parsing and return that same instance; any change a
        // caller makes to it is seen by every later caller.
        data = (WritableDataObject) req.getAttribute("__ZDB__DASHBOARDREQ_DO");
        if (data == null) {

            final String placeOfCall = "ZDBDashBoardUtil.getDOfromRequest";
            Document doc;
            doc = getDOCfromRequest(req, placeOfCall);

            data = convertToDO(doc, placeOfCall, req, xssUtil);
            // Preprocessing runs before the object is cached, so the cached object is the
            // preprocessed one.
            preProcessInputDO(data, req);
            req.setAttribute("__ZDB__DASHBOARDREQ_DO", data);
        }
        return data;
    }

    /**
     * Parses XML read from the given Reader instead of the request body; unlike getDOfromRequest
     * it neither preprocesses nor caches the result.
     */
    public static DataObject parseDOFromReader(Reader input, String placeOfCall, ZDBRequest req) throws Exception 
    {
        XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "htmlfilter");
        Document doc = ZDBGeneralUtil.parseXMLFromRequest(input, placeOfCall, req);
        return convertToDO(doc, placeOfCall, req, xssUtil);
    }

    /**
     * Rejects any root other than ZDBDashboard (tag compared after trim) with ILLEGAL_PARAMS. It
     * must set DASHVIEWSLIST and WIDGETPARENTIDS on the request before parsing zadata, because the
     * returned object comes only from parseZaData.
     */
    public static WritableDataObject convertToDO(final Document doc, final String placeOfCall, ZDBRequest req, XSSUtil xssUtil) throws Exception {
        WritableDataObject dao = new WritableDataObject();
        Element root = doc.getDocumentElement();
        if (root.getTagName().trim().equals("ZDBDashboard")) {
            // The layout flag is on only for the exact attribute value "true"; a missing attribute
            // gives an empty string and selects the older layout path.
            boolean isNewDashboardLayout = "true".equals(root.getAttribute("NEW_DASHBOARD"));
            if(isNewDashboardLayout){
                updateDashViewsList_new(doc, req, placeOfCall);
            }else{
                updateDashViewsList(root, req, placeOfCall);
            }
            NodeList zaDataList = root.getElementsByTagName("zadata");
            // The new layout uses the first zadata descendant and the older one uses the last.
            // With no zadata at all, the old path asks for item(-1); DOM returns null for an
            // out-of-range index, so both paths reach the ILLEGAL_PARAMS branch.
            Element zadataEl = isNewDashboardLayout ? (Element)zaDataList.item(0) : (Element)zaDataList.item(zaDataList.getLength()-1);
            if (zadataEl != null) {
                dao = parseZaData(zadataEl, req, placeOfCall, xssUtil);
                return dao;
            } else {
                throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: zadata", placeOfCall);
            }
        } else {
            throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + root.getTagName(), placeOfCall);
        }
    }

    /**
     * Takes only the first dbobj descendant of zadata and hands it to a fresh DOParser whose XSS
     * utility is set first. A missing dbobj raises ILLEGAL_PARAMS naming "dbobj".
     */
    private static WritableDataObject parseZaData(Element zadataEl, ZDBRequest req, final String placeOfCall, XSSUtil xssUtil) throws Exception {
        WritableDataObject dao = new WritableDataObject();
        Element el = (Element) zadataEl.getElementsByTagName("dbobj").item(0);
        if (el != null && el.getTagName().equals("dbobj")) {
            DOParser doParser = new DOParser();
            doParser.xu = xssUtil;
            doParser.visitElement_ZDBDBObject(el, dao, placeOfCall, req);
            return dao;
        } else {
            throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + (el == null ? "dbobj" : el.getTagName()), placeOfCall);
        }
    }

    /**
     * Older-layout path that reads inner views from ZDBDashboardInnerView descendants. When
     * viewConf is true, each element with eltype VIEW is sorted by ViewConfig.isNew: new ids map
     * to their pvid attribute, existing ids are listed, and other eltypes are ignored. When it is
     * false, the list comes from the cached config of the required OBJID parameter and the
     * parent-id map stays empty. Both attributes are set in either case, possibly empty.
     */
    private static void updateDashViewsList(final Element element, final ZDBRequest req, final String placeOfCall) throws Exception {
        NodeList dashViews = element.getElementsByTagName("ZDBDashboardInnerView");
        boolean completeConfigSent = ZDBGeneralUtil.getReqBooleanAttr(element, "viewConf", placeOfCall);
        List<Long> dashViewsList = new ArrayList<>();
        HashMap<Long, Long> widgetParentIds = new HashMap<>();
        if (completeConfigSent) {
            for (int i = 0; i < dashViews.getLength(); i++) {
                Element innerView = (Element) dashViews.item(i);
                if (innerView.getAttribute("eltype").equals("VIEW")) {
                    // Long.parseLong throws NumberFormatException if objid or pvid is missing or
                    // not numeric, which aborts the whole parse.
                    Long objId = Long.parseLong(innerView.getAttribute("objid"));
                    if (ViewConfig.isNew(objId)) {
                        widgetParentIds.put(objId, Long.parseLong(innerView.getAttribute("pvid")));
                    } else {
                        dashViewsList.add(objId);
                    }
                }
            }
        } else {
            Long objId = req.getRequiredLongParam("OBJID");
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(objId, req);
            dashViewsList = vc.getAllInnerViews(req);
        }
        req.setAttribute("DASHVIEWSLIST", dashViewsList);
        req.setAttribute("WIDGETPARENTIDS", widgetParentIds);
    }

    /**
     * Same result as updateDashViewsList, but the views come from the layout JSON, whose entries
     * carry type, viewId and pvId. A null layout leaves both collections empty. The list order
     * follows the JSONObject key iteration, not necessarily the on-screen layout order.
     */
    private static void updateDashViewsList_new(Document doc, final ZDBRequest req, final String placeOfCall) throws Exception {
        Element element = doc.getDocumentElement();

        boolean completeConfigSent = ZDBGeneralUtil.getReqBooleanAttr(element, "viewConf", placeOfCall);
        List<Long> dashViewsList = new ArrayList<>();
        HashMap<Long, Long> widgetParentIds = new HashMap<>();
        if (completeConfigSent) {
            JSONObject dashRows = ZDBDashboardUtils.getLayoutJSON(doc);
            if (dashRows != null) {
                Iterator<String> keys = dashRows.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject dashRow = dashRows.getJSONObject(key);
                    String viewType = dashRow.getString("type");
                    if (viewType.equals("VIEW")) {
                        Long objId = Long.parseLong(dashRow.getString("viewId"));
                        if (ViewConfig.isNew(objId)) {
                            widgetParentIds.put(objId, Long.parseLong(dashRow.getString("pvId")));
                        } else {
                            dashViewsList.add(objId);
                        }
                    }
                }
            }
        } else {
            Long objId = req.getRequiredLongParam("OBJID");
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(objId, req);
            dashViewsList = vc.getAllInnerViews(req);
        }
        req.setAttribute("DASHVIEWSLIST", dashViewsList);
        req.setAttribute("WIDGETPARENTIDS", widgetParentIds);
    }

    public static class DOParser extends ZADOParser.DOParser {

        /**
         * Row setup must finish before children are visited: the row's column 7 supplies dbId, and
         * allowedColIds must be filled before any zaraf child is handed to ZARAFUtil.
         */
        private void visitElement_ZDBDBObject(Element dbobjEl, DataObject dao, final String placeOfCall, ZDBRequest req) throws Exception {
            Row dbobjRow = new Row("ZDBDBObject");
            Long objId = req.getOptionalLongParam("OBJID");
            boolean isNewView = false;
            // For a new dashboard, a fresh ZDBDBObject row gets a generated ID in column 1 and the
            // optional DBID parameter in column 7. For an existing one, the row is taken from the
            // cached config's baseDO after fetchConfig loads it.
            if (ViewConfig.isNew(objId)) {
                UniqueValueHolder uvh = (UniqueValueHolder) dbobjRow.get("ID");
                ZDBPackageAccessUtil.generateValue("ZDBDBObject", uvh);
                dbobjRow.set(1, uvh);
                Long dbId = req.getOptionalLongParam("DBID");
                dbobjRow.set(7, dbId);
                isNewView = true;
            } else {
                DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(objId, req);
                vc.fetchConfig(req);
                dbobjRow = vc.baseDO.getRow("ZDBDBObject");
            }

            // The RAF parent table id comes from a request attribute set elsewhere. If it is null,
            // the zaraf call below passes false as its final flag.
            parentTableObjIdForRAF = (Long) req.getAttribute("PARENT_TABLE_OBJID_FOR_RAF");
            Long dbId = (Long) dbobjRow.get(7);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
            updateAllowedColList_new(allowedColIds, dbId, req);
            dao.addRow(dbobjRow);
            NodeList childNodes = dbobjEl.getChildNodes();
            // Only element children are handled, so whitespace and text nodes between tags are
            // ignored. An unrecognised tag throws ILLEGAL_PARAMS, leaving the rows already added
            // to dao in place.
            for (int i = 0; i < childNodes.getLength(); i++) {
                if (childNodes.item(i) instanceof Element) {
                    Element childEl = (Element) childNodes.item(i);
                    String tagName = childEl.getTagName();
                    if (tagName.equals("dcdet")) {
                        boolean completeConfigSent = ZDBGeneralUtil.getReqBooleanAttr(childEl, "cinfo", placeOfCall);
                        // For an existing dashboard whose dcdet has cinfo false, the stored
                        // filter, relation, timeline and share-handling DOs are copied unchanged
                        // instead of parsing the element's children. A new dashboard always parses
                        // them.
                        if (!ViewConfig.isNew(objId) && !completeConfigSent) {
                            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(objId, req);
                            vc.fetchConfig(req);
                            dao.append(vc.vmfDo);
                            dao.append(vc.getVmfRelDO());
                            dao.append(vc.getTLDO());
                            dao.append(vc.getVMFShareHandlingDO_Old());
                        } else {
                            visitElement_dashBoardUFView(childEl, dao, objId, dbConfig, placeOfCall, req ,isNewView);
                        }
                    } else if (childEl.getTagName().equals("zavmfv")) {
                        visitElement_ZAVMFiltersValue(childEl, dao, objId,isNewView, placeOfCall, req, dbId);
                    } else if(childEl.getTagName().equals("zrtlv")){
                    /* timeline values are skipped while a VM filter action is performed */
                        if(req.getParam("VMFILTERACTION")==null){
                            visitElement_ZRTimelineValue(childEl, dao,objId, isNewView, placeOfCall, req, dbId);
                        }
                    }
                    else if(childEl.getTagName().equalsIgnoreCase("zaraf")){
                        // The CONOBJID fallback overwrites objId for the remaining loop
                        // iterations, so zavmfv, zrtlv or dcdet elements after a zaraf element see
                        // the fallback id.
                        if(objId == null){
                            objId = req.getOptionalLongParam("CONOBJID");
                        }
                        if(objId == null){
                            LOGGER.log(Level.SEVERE, "$$VMF_DEBUG$$ NO ID FOUND in request, RAF MAY not be Applied");
                        }

                        ZARAFUtil.visitElement_ZARptFilterValue(childEl, dao, objId, isNewView,  parentTableObjIdForRAF,
                                "ZDBAnalysisUtil.getDOFromXML", req, objId, allowedColIds, parentTableObjIdForRAF != null);
                    }
                    else
                    {
                        throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + childEl.getTagName(), placeOfCall);
                    }
                }
            }
        }

        /**
         * Visits the children of dcdet in document order. Report-level mappings collected from
         * zavmfrptlvlmap go into vmfReportLvlMap, which is shared with later zavmf visits, so a
         * mapping affects only zavmf elements that come after it. zavmfv is skipped here because
         * the dbobj level handles it, and an unknown tag throws ILLEGAL_PARAMS.
         */
        public void visitElement_dashBoardUFView(Element child, DataObject dao, Long viewId, DBConfig dbConfig,
                                                 final String placeOfCall, final ZDBRequest req, Boolean isNewView) throws Exception {

            NodeList childNodes = child.getChildNodes();
            // The database id is the first entry of getDBDetails(), which is then passed to the
            // timeline value visitor.
            Long dbId = (Long) dbConfig.getDBDetails()[0];
            JSONObject vmfReportLvlMap = new JSONObject();
            for (int i = 0; i < childNodes.getLength(); i++) {
                if (childNodes.item(i) instanceof Element) {
                    Element childEl = (Element) childNodes.item(i);
                    String tagName = childEl.getTagName();
                    if(tagName.equals("zavmfrptlvlmap")){
                        visitElement_ZAVMFiltersReportLevelMapping(childEl, placeOfCall, vmfReportLvlMap, req);
                    }
                    else if (tagName.equals("zavmf")) {
                        visitElement_ZAVMFilters(childEl, dao, viewId, dbConfig, req, placeOfCall, isNewView, vmfReportLvlMap);
                    } else if (tagName.equals("zavmfv")) {
                        continue;
                    } else if (tagName.equals("zrtl")) {
                        visitElement_ZRTimelineComp(childEl, dao, viewId, placeOfCall, req);
                    } else if(tagName.equals("zrtlv")){
                        visitElement_ZRTimelineValue(childEl, dao,viewId, isNewView, placeOfCall, req, dbId);
                    } else {
                        throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + tagName, placeOfCall);
                    }
                }
            }
        }

        /**
         * Walks every table in the DB's graph model and adds each table column id and formula id
         * to the set. The same ids are written, mapped to their table's object id, into the column
         * and formula maps taken from the request, and both maps are then stored back as
         * COLIDTABLEIDLIST and FORMULAIDTABLEIDLIST. This makes one config lookup per involved
         * table.
         */
        public static void updateAllowedColList(HashSet set, final Long dbId, ZDBRequest req) throws Exception
        {
            DBConfig config = ZDBCacheAPI.getDBConfig(dbId, req);
            Map<Long,Long> vmfColIdTblIdMap = ViewConfigUtil.getColIdTablIdMapFromReq(req);
            Map<Long,Long> vmfFormulsIdTblIdMap = ViewConfigUtil.getFormulaIdTablIdMapFromReq(req);
            Set<Long> involvedTables = ZRGraphUtil.getTableDetByTableObjId(config.getGraphModel()).keySet();
            for (Long tblObjId : involvedTables) {
                ViewConfig tblConfig = ZDBCacheAPI.getConfig(tblObjId, req);
                Iterator colIte = tblConfig.viewColsMap.keySet().iterator(); //tbl col list
                while(colIte.hasNext())
                {
                    Long colId = (Long)colIte.next();
                    set.add(colId);
                    vmfColIdTblIdMap.put(colId,tblObjId);
                }
                Iterator formulaColIte = tblConfig.getFormulaConfigDet(req).keySet().iterator(); //formulas list
                while(formulaColIte.hasNext())
                {
                    Long colId = (Long)formulaColIte.next();
                    set.add(colId);
                    vmfFormulsIdTblIdMap.put(colId,tblObjId);
                }
            }
            req.setAttribute("COLIDTABLEIDLIST", vmfColIdTblIdMap);
            req.setAttribute("FORMULAIDTABLEIDLIST", vmfFormulsIdTblIdMap);
        }

        /**
         * All columns (including formula columns) of the DB are added as allowed cols, which are used for applying RAF
         */
        public static void updateAllowedColList_new(HashSet set, final Long dbId, ZDBRequest req) throws Exception
        {
            // Does the same as updateAllowedColList, but with the DB config's precomputed
            // id-to-table maps and no walk over tables. The set only grows, so ids already in
            // allowedColIds are kept.
            DBConfig config = ZDBCacheAPI.getDBConfig(dbId, req);
            Map<Long, Long> columnIdToTableObjId = config.getColumnIdToTableObjbIDMap();
            set.addAll(columnIdToTableObjId.keySet());
            Map<Long, Long> fromulaIdToTableObjId = config.getFormulaIdToTableObjbIDMap();
            set.addAll(fromulaIdToTableObjId.keySet());
            req.setAttribute("COLIDTABLEIDLIST", columnIdToTableObjId);
            req.setAttribute("FORMULAIDTABLEIDLIST", fromulaIdToTableObjId);
        }
    }

    /*
* To parse dbobj in TableGridLayout dashboard
*/
    public static class TableGridDOParser extends DOParser {
        /**
         * Handles one dcdet node for one grid view. pvId is the view's viewDet[9], or the view id
         * itself when that is null; it becomes the RAF parent table. Tags other than dcdet produce
         * only the ZDBDBObject row, with no exception.
         */
        public void visitElement_ZDBDBObject(Element nodeEl, DataObject dao, final String placeOfCall, Long viewId, Long dashboardId, Long dbId, ZDBRequest req) throws Exception {
            Row dbobjRow = new Row("ZDBDBObject");
            boolean isNewView = false;

            ViewConfig rvc = ZDBCacheAPI.getConfig(viewId, req);
            Long pvId = rvc.viewDet[9] == null ? viewId: (Long) rvc.viewDet[9];

            // New-versus-existing is decided by dashboardId, and the column-7 value is the
            // caller's dbId rather than a request parameter.
            if (ViewConfig.isNew(dashboardId)) {
                UniqueValueHolder uvh = (UniqueValueHolder) dbobjRow.get("ID");
                ZDBPackageAccessUtil.generateValue("ZDBDBObject", uvh);
                dbobjRow.set(1, uvh);
                dbobjRow.set(7, dbId);
                isNewView = true;
            }
            else {
                DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, req);
                vc.fetchConfig(req);
                dbobjRow = vc.baseDO.getRow("ZDBDBObject");
            }

            parentTableObjIdForRAF = pvId;
            updateAllowedColList_new(allowedColIds, dbId, req);
            dao.addRow(dbobjRow);
            String tagName = nodeEl.getTagName();

            if (tagName.equals("dcdet")) {
                boolean completeConfigSent = ZDBGeneralUtil.getReqBooleanAttr(nodeEl, "cinfo", placeOfCall);
                // Unlike the base parser, copying stored DOs here does not replace parsing: the
                // stored filter, map, relation and timeline DOs are appended, and the node's
                // children are still visited afterwards.
                if (!ViewConfig.isNew(dashboardId) && !completeConfigSent) {
                    DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, req);
                    vc.fetchConfig(req);
                    dao.append(vc.vmfDo);
                    dao.append(vc.getvmfMapDO());
                    dao.append(vc.getVmfRelDO());
                    dao.append(vc.getTLDO());
                }
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
                NodeList childNodes = nodeEl.getChildNodes();

                 // Shared across this loop, so a zavmfrptlvlmap element only affects zavmf
                 // elements that follow it.
                 JSONObject vmfReportLvlMap = new JSONObject();

                for (int i = 0; i < childNodes.getLength(); i++) {
                    if (childNodes.item(i) instanceof Element) {
                        Element childEl = (Element) childNodes.item(i);
                        String childTagName = childEl.getTagName();
                        if(childTagName.equals("zavmfrptlvlmap")){
                            visitElement_ZAVMFiltersReportLevelMapping(childEl, placeOfCall, vmfReportLvlMap, req);
                        }
                        else if (childTagName.equals("zavmf")) {
                            visitElement_ZAVMFilters(childEl, dao, viewId, dbConfig, req, placeOfCall, isNewView, vmfReportLvlMap);
                        } else if (childTagName.equals("zavmfv")) {
                           visitElement_ZAVMFiltersValue(childEl, dao, viewId, isNewView, placeOfCall, req, dbId);
                        }
                        else if(childTagName.equals("zaraf")){
                            // RAF values here are always treated as belonging to an existing view
                            // (false) and are tied to pvId and dashboardId rather than to the
                            // request's object ids.
                            ZARAFUtil.visitElement_ZARptFilterValue(childEl, dao, viewId, false, pvId, placeOfCall, req, dashboardId, allowedColIds);
                        }
                        else if (childTagName.equalsIgnoreCase("zrtl")) {
                            visitElement_ZRTimelineComp(childEl, dao, viewId, placeOfCall, req);
                        }
                        else if(childTagName.equalsIgnoreCase("zrtlv")){
                            visitElement_ZRTimelineValue(childEl, dao,viewId, isNewView, placeOfCall, req, dbId);
                        }
                        else {
                            throw new ZDBException(ZAErrorCodes.ILLEGAL_PARAMS, null, null, "Element: " + childTagName, placeOfCall);
                        }
                    }
                }
            }
        }
        /**
         * Rebuilds filter rows for a dashboard from its cached config. Each stored ZAVMFilters row
         * is copied, along with its matching relation row, and then filter values and timeline
         * values are appended for the given view. The database id comes from viewDet[6] of the
         * dashboard config.
         */
        public void constructZAVMFilter(Long dashboardId, ZDBRequest req, DataObject dao, Long parentObjID, Long viewId, Boolean isNewView, String placeOfCall) throws Exception {
            DashboardViewConfig vc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, req);
            vc.fetchConfig(req);
            Long dbId = (Long) vc.viewDet[6];

            Iterator<Row> ite = vc.vmfDo.getRows("ZAVMFilters");
            while (ite.hasNext()) {
                Row vmfRow = ite.next();
                dao.addRow(vmfRow);
                // Looks up the first ZAVMFiltersRelCriteria row whose column 2 equals the filter
                // row's column 1. A filter without such a row contributes only its own row.
                Row vmfRelRow = ZDBDoUtil.getFirstRow("ZAVMFiltersRelCriteria", 2, vmfRow.get(1), vc.getVmfRelDO());
                if(vmfRelRow!=null)
                {
                    dao.addRow(vmfRelRow);
                }
            }

            appendZAVMFiltersValueInDataObject(req, dao, parentObjID, viewId, isNewView, placeOfCall);

            appendZRTimelineValueInDataObject(req, dao, viewId,dbId);
        }
    }

}
