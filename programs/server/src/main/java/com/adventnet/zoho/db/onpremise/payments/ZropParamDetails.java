package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants.DataType;

/**
 * One licence parameter: its name in the licence's ZROP module, the index of its value in the user
 * plan, and the type its value is read as.
 */
public class ZropParamDetails {

    private final String zropParam;
    private final int objArrayIndex;
    private final DataType dataType;

    public ZropParamDetails(String zropParam, int objArrayIndex, DataType dataType) {
        this.zropParam = zropParam;
        this.objArrayIndex = objArrayIndex;
        this.dataType = dataType;
    }

    public String getZropParam() {
        return zropParam;
    }

    public int getObjArrayIndex() {
        return objArrayIndex;
    }

    public DataType getDataType() {
        return dataType;
    }
}
