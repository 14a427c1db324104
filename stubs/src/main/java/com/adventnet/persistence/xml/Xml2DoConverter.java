// Stand-in for the maker's persistence library: reads rows from XML, one element a row (element name: the table, attributes: the columns), under any root; the rows come in as new rows to add:
// a generated key's value in the file names a new key (a UniqueValueHolder), which the columns that refer to it (foreign keys) share.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.ColumnValues;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.HashMap;
import java.util.Map;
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
        Map<String, UniqueValueHolder> newKeys = new HashMap<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String table = n.getNodeName();
                Row row = new Row(table);
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String col = attrs.item(i).getNodeName();
                    Object value = ColumnValues.convert(table, col, attrs.item(i).getNodeValue());
                    ColumnDefinition key = generatedKey(table, col);
                    row.set(col, key == null ? value : newKeys.computeIfAbsent((key.getTableName() + "." + key.getColumnName() + "=" + value).toLowerCase(java.util.Locale.ROOT),
                            k -> new UniqueValueHolder(key.getTableName(), key.getColumnName())));
                }
                d.addRow(row);
            }
        }
        return d;
    }

    /** The generated key that the column holds or refers to, or null. */
    private static ColumnDefinition generatedKey(String table, String column) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.toLowerCase(java.util.Locale.ROOT));
        if (cd == null || cd.getUniqueValueGeneration() != null) {
            return cd;
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            for (ForeignKeyColumnDefinition fkc : fk.getForeignKeyColumns()) {
                if (fkc.getLocalColumnDefinition() == cd) {
                    return generatedKey(fk.getMasterTableName(), fkc.getReferencedColumnDefinition().getColumnName());
                }
            }
        }
        return null;
    }
}
