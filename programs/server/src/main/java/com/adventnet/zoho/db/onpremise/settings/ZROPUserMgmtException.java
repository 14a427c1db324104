package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.zoho.db.onpremise.settings.ZROPConstants.ZropCodeMessage;

/**
 * Raised by user management when an operation fails; carries the ZropCodeMessage whose code and
 * i18n key the servlets send back to the client.
 */
public class ZROPUserMgmtException extends Exception {

    private final ZropCodeMessage zropCodeMessage;

    public ZROPUserMgmtException(ZropCodeMessage zropCodeMessage) {
        super(zropCodeMessage.getMessage());
        this.zropCodeMessage = zropCodeMessage;
    }

    public ZROPUserMgmtException(ZropCodeMessage zropCodeMessage, Throwable cause) {
        super(zropCodeMessage.getMessage(), cause);
        this.zropCodeMessage = zropCodeMessage;
    }

    public ZropCodeMessage getZropCodeMessage() {
        return zropCodeMessage;
    }
}
