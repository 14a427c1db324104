package com.adventnet.adimport.util;

import com.adventnet.adimport.constants.ADImportConstants.AdCodeMessage;

/**
 * Raised when an Active Directory import or login fails; carries the AdCodeMessage whose code the
 * servlets report.
 */
public class ADException extends Exception {

    private final AdCodeMessage adCodeMessage;

    public ADException(AdCodeMessage adCodeMessage) {
        super(adCodeMessage.getMessage());
        this.adCodeMessage = adCodeMessage;
    }

    public AdCodeMessage getAdCodeMessage() {
        return adCodeMessage;
    }

    /** The numeric code, e.g. 10001 when the AD server is unreachable and 10002 for bad credentials. */
    public Integer getErrorCode() {
        return Integer.valueOf(adCodeMessage.getCode());
    }
}
