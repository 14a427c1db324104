/*
 * Describes each property table by its name, key column, short client field names and type code,
 * and turns that list into a JSON definition for the client. The type codes are the same ones
 * PropDOMap and ZDBPropSet use as value keys.
 */
package com.adventnet.zoho.za.propset;

import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropTypeDefn implements ZAUIConstants {

    /**
     * Fixed at class load and wrapped as unmodifiable. The names after "id" and "pn" follow the
     * element order of the arrays ZDBPropSet.getZDBPropSetJSON emits, such as "ctp", "sclr",
     * "eclr" for color type, start and end.
     */
    public static final List<PropTypeDefn> PROPTYPES = Collections.unmodifiableList(new ArrayList<PropTypeDefn>() {
        {

            add(new PropTypeDefn("ZADoubleProp", "INSTID", Arrays.asList(new String[]{"id", "pn", "dpv"}), "zdbd"));
            add(new PropTypeDefn("ZAColorProp", "INSTID", Arrays.asList(new String[]{"id", "pn", "ctp", "sclr", "eclr"}), "zdbc"));
            add(new PropTypeDefn("ZAFontProp", "INSTID", Arrays.asList(new String[]{"id", "pn", "fn", "fs", "fsl", "clr"}), "zdbf"));
            add(new PropTypeDefn("ZAStringProp", "INSTID", Arrays.asList(new String[]{"id", "pn", "spv"}), "zdbs"));
            add(new PropTypeDefn("ZAMultiValueProp", "INSTID", Arrays.asList(new String[]{"id", "pn", "mpv"}), "zdbm"));
            // Threshold rows use PROPINSTID as their key column, where the other tables use
            // INSTID.
            add(new PropTypeDefn("ZATholdInst", "PROPINSTID", Arrays.asList(new String[]{"id", "pn", "cno", "fno", "op", "aot"}), "zdbt"));
        
        }
    });
    public final String tableName;
    public final String keyColName;
    public final JSONArray propNames;
    public final String propTypeName ;

    public PropTypeDefn(final String tableName, final String keyColName, final List<String> propNames,final String propTypeName) {
        this.tableName = tableName;
        this.keyColName = keyColName;
        this.propNames = new JSONArray(propNames);
        this.propTypeName = propTypeName ;
    }

    /**
     * Example output before escaping: {"zdbd":["id","pn","dpv"], ...}, with one key per type code.
     * The JSON text is HTML-escaped through EscapeUtil before it is returned.
     */
    public static final String genClientDefn() throws Exception {
        JSONObject propTypeInfo = new JSONObject();
        PropTypeDefn ptd;
        for (int i = 0; i < PROPTYPES.size(); i++) {
            ptd = PROPTYPES.get(i);
            propTypeInfo.put(ptd.propTypeName, ptd.propNames);
        }
        return  EscapeUtil.escSplCharsAsHTML(propTypeInfo.toString());
    }
}
