// Stand-in for the maker's persistence library: reads rows from XML, one element a row (element name: the table, attributes: the columns), under any root; the rows come in as new rows to add.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.ColumnValues;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Xml2DoConverter {
    public static DataObject transform(String fileName) throws Exception {
        return transform(new InputSource(new java.io.File(fileName).toURI().toString()));
    }

    public static DataObject transform(InputSource source) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(source).getDocumentElement();
        DataObject d = new WritableDataObject();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String table = n.getNodeName();
                Row row = new Row(table);
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String col = attrs.item(i).getNodeName();
                    row.set(col, ColumnValues.convert(table, col, attrs.item(i).getNodeValue()));
                }
                d.addRow(row);
            }
        }
        return d;
    }
}
