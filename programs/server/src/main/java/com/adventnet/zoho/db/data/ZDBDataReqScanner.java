package com.adventnet.zoho.db.data;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ZAFilterUtil;
import com.adventnet.zoho.za.ZDBDashBoardUFDOParser;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the settings a data request sends as XML: each &lt;param name="…" value="…"/&gt; (or with
 * the value as its text) becomes a request parameter; other elements are handed to parseNode,
 * which subclasses extend for their own elements.
 */
public class ZDBDataReqScanner {
    protected Map<String, String> reqParams = new HashMap<String, String>();

    protected Map<String, Object> reqAttr = new HashMap<String, Object>();

    /** The dynamic filter rows of a dashboard's user filters. */
    protected ArrayList<Row> dynFilterCriteria = new ArrayList<Row>();

    private Document doc;

    public ZDBDataReqScanner() {
    }

    public ZDBDataReqScanner(Document document) {
        this.doc = document;
    }

    /** Parses the XML of the request and reads its elements. */
    public void scanRequest(InputSource source, ZDBRequest req) throws Exception {
        doc = ZDBGeneralUtil.parseXMLFromRequest(source, "ZDBDataReqScanner.scanRequest", req); // No I18N
        scan(req);
    }

    /** Reads the elements under the root of the document given. */
    public void scan(ZDBRequest req) throws Exception {
        if (doc == null) {
            return;
        }
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                parseNode((Element) node, req);
            }
        }
    }

    protected void parseNode(Element element, ZDBRequest req) throws Exception {
        String tag = element.getTagName().trim().toLowerCase();
        if (tag.equals("param")) {
            String value = element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent();
            reqParams.put(element.getAttribute("name"), value);
        } else {
            reqAttr.put(tag.toUpperCase(), element);
        }
    }

    public String getParameter(String name) {
        return reqParams.get(name);
    }

    public Map<String, String> getParameters() {
        return reqParams;
    }

    public Object getAttribute(String name) {
        return reqAttr.get(name);
    }

    /** The columns the request sets for the grid (attribute VIEWCOLS), else null. */
    public ArrayList<Object[]> getViewCols() {
        return (ArrayList<Object[]>) reqAttr.get("VIEWCOLS");
    }

    public ArrayList<Row> getDynFilterCriteria() {
        return dynFilterCriteria;
    }

    /**
     * For the export of the view (viewId) of a dashboard (dashboardId) with the dashboard's default user
     * filters: each filter of the dashboard with a default selection over a column of the view
     * becomes a criteria row (ZACriteria: [3] column, [5] operation, [6] criteria, [8] exclude).
     */
    public void defaultUFForDashboardExport(Long viewId, Long dashboardId, ZDBRequest request) throws Exception {
        DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, request);
        dvc.fetchConfig(request);
        if (dvc.vmfDo == null || !dvc.vmfDo.containsTable("ZAVMFilters")) { // No I18N
            return;
        }
        List<Row> critRows = new ArrayList<Row>();
        Iterator<Row> vmfRows = dvc.vmfDo.getRows("ZAVMFilters"); // No I18N
        while (vmfRows.hasNext()) {
            Row vmfRow = vmfRows.next();
            Object defaultCriteria = vmfRow.get(16);
            if (defaultCriteria == null || defaultCriteria.toString().isEmpty()) {
                continue;
            }
            Row critRow = new Row("ZACriteria"); // No I18N
            critRow.set(2, viewId);
            critRow.set(3, vmfRow.get(3));
            critRow.set(5, vmfRow.get(5));
            critRow.set(6, defaultCriteria.toString());
            critRow.set(8, Boolean.TRUE.equals(vmfRow.get("EXCLUDE"))); // No I18N
            critRow.set(12, Integer.valueOf(2));
            critRows.add(critRow);
        }
        applyCriteria(viewId, critRows, request);
    }

    /**
     * For the export of the view (viewId) of a dashboard (dashboardId) with the user filters the dashboard
     * was shown with (element: a dcdet element of filters and their values): the filters with
     * chosen values become criteria rows, as for the default ones.
     */
    public void visitElement_vmFilterForDashboardExport(Long viewId, Long dashboardId, Element element, ZDBRequest request) throws Exception {
        DataObject dao = new WritableDataObject();
        Long dbId = ZDBCacheAPI.getConfig(viewId, request).getDBID();
        new ZDBDashBoardUFDOParser.TableGridDOParser().visitElement_ZDBDBObject(element, dao, "ZDBDataReqScanner.visitElement_vmFilterForDashboardExport", viewId, dashboardId, dbId, request); // No I18N
        ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(dao, viewId, request);
        List<Row> critRows = new ArrayList<Row>();
        if (dao.containsTable("ZACriteria")) { // No I18N
            Iterator<Row> rows = dao.getRows("ZACriteria"); // No I18N
            while (rows.hasNext()) {
                critRows.add(rows.next());
            }
        }
        applyCriteria(viewId, critRows, request);
    }

    /**
     * Adds the criteria rows to the dynamic filter rows and, for those that pick values of a
     * column of the view (operation ACTUAL), the SQL condition to the attribute VMFILTERCRITERIA
     * that the table grids read. Date range and relative date filters stay rows only.
     */
    private void applyCriteria(Long viewId, List<Row> critRows, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        StringBuilder where = new StringBuilder(reqAttr.get("VMFILTERCRITERIA") == null ? "" : reqAttr.get("VMFILTERCRITERIA").toString()); // No I18N
        for (Row critRow : critRows) {
            dynFilterCriteria.add(critRow);
            Object[] viewCol = critRow.get(3) == null ? null : vc.viewColsMap.get(((Number) critRow.get(3)).longValue());
            if (viewCol == null || !"ACTUAL".equals(critRow.get(5)) || critRow.get(6) == null) { // No I18N
                continue;
            }
            StringBuilder values = new StringBuilder();
            for (String value : ZAFilterUtil.getCriteriaAsList(critRow.get(6).toString(), true)) {
                values.append(values.length() > 0 ? "," : "").append('\'').append(EscapeUtil.escSplCharsAsSQL(value)).append('\'');
            }
            if (values.length() == 0) {
                continue;
            }
            where.append(where.length() > 0 ? " AND " : "").append(viewCol[1]).append(Boolean.TRUE.equals(critRow.get(8)) ? " NOT IN (" : " IN (").append(values).append(')'); // No I18N
        }
        if (where.length() > 0) {
            reqAttr.put("VMFILTERCRITERIA", where.toString()); // No I18N
        }
    }
}
