package com.adventnet.zoho.db.data;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import java.util.ArrayList;
import java.util.HashMap;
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

    public void defaultUFForDashboardExport(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataReqScanner.defaultUFForDashboardExport not written yet");
    }

    public void visitElement_vmFilterForDashboardExport(Long id, Long id1, Element element, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBDataReqScanner.visitElement_vmFilterForDashboardExport not written yet");
    }
}
