/*
 * Turns one column description, given as the attributes of an XML node, into connector field
 * settings: the display name, the numeric column type and, for date columns, the CSV and display
 * date patterns.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.zoho.reports.connector.ConnectorFieldInfo;

import java.util.Objects;

import org.w3c.dom.NamedNodeMap;

public class OPMFieldInfo extends ConnectorFieldInfo {
	String unique_name;

	public OPMFieldInfo(Object colInfo) throws Exception {
		super(colInfo);
	}

	@Override
	public void processFieldInfo() throws Exception {
		NamedNodeMap fieldInfo = (NamedNodeMap)colInfo;

        connUniqueName = unique_name;
        // getNamedItem returns null for a missing attribute, so a node without displayName or type
        // throws NullPointerException here.
        zrDisplayName = fieldInfo.getNamedItem("displayName").getNodeValue();
        zrColumnType = Long.parseLong((fieldInfo.getNamedItem("type")).getNodeValue());

        isDateColumn = Boolean.FALSE;
        if(Objects.equals(zrColumnType,ZDBUserDefinedTypeAPI.DATE)) {
            isDateColumn = true;
            // isDateTime is read only for date columns, and the match is exact. "true" sets both
            // patterns to "yyyy-MM-dd HH:mm:ss"; "TRUE" or "false" sets both to "yyyy-MM-dd".
            String isDateTime = fieldInfo.getNamedItem("isDateTime").getNodeValue();
            if (isDateTime.equals("true")) {
                this.csvDateFormat = "yyyy-MM-dd HH:mm:ss";
                this.displayDateFormat = "yyyy-MM-dd HH:mm:ss";
            } else {
                this.csvDateFormat = "yyyy-MM-dd";
                this.displayDateFormat = "yyyy-MM-dd";
            }
        }

        currencyFormat = ZDBSheetFormat.DEFAULT_CURRENCY_INFO;
	}
}
