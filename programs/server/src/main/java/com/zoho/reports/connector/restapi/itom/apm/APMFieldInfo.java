/*
 * Turns one column's DOM attribute map into connector field metadata: the unique name, display
 * name, numeric column type, and date and currency formats. Date columns get a date-time or
 * date-only format depending on the isDateTime attribute.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.zoho.reports.connector.ConnectorFieldInfo;

import java.util.Objects;

import org.w3c.dom.NamedNodeMap;

public class APMFieldInfo extends ConnectorFieldInfo {

    /**
     * processFieldInfo copies this into connUniqueName, so it must be set before that call.
     */
    String unique_name;

    public APMFieldInfo(Object colInfo) throws Exception {
        super(colInfo);
    }

    @Override
    public void processFieldInfo() throws Exception {
        
        // The attributes displayName and type must be present; for date columns, isDateTime must
        // be present too.
        NamedNodeMap fieldInfo = (NamedNodeMap) colInfo;
        this.connUniqueName = unique_name;
        this.zrDisplayName = fieldInfo.getNamedItem("displayName").getNodeValue();
        this.zrColumnType = Long.parseLong(fieldInfo.getNamedItem("type").getNodeValue());
        // This is reset on each call, so a column that is not a date keeps false even if the
        // method is run again.
        this.isDateColumn = false;
        if (Objects.equals(this.zrColumnType, ZDBUserDefinedTypeAPI.DATE)) {
            this.isDateColumn = true;
            String isDateTime = fieldInfo.getNamedItem("isDateTime").getNodeValue();
            // Only the exact text "true" selects the date-time format; any other value gives the
            // date-only format.
            if (isDateTime.equals("true")) {
                this.csvDateFormat = "yyyy-MM-dd HH:mm:ss";
                this.displayDateFormat = "yyyy-MM-dd HH:mm:ss";
            } else {
                this.csvDateFormat = "yyyy-MM-dd";
                this.displayDateFormat = "yyyy-MM-dd";
            }
        }
        this.currencyFormat = ZDBSheetFormat.DEFAULT_CURRENCY_INFO;
    }

}
