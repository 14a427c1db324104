package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants.ZROPReason;

/**
 * Raised when a licence check or a licence operation fails; carries the ZROPReason.
 */
public class ZROPLicenseException extends Exception {

    private final ZROPReason reason;

    public ZROPLicenseException(ZROPReason reason) {
        super(reason.getMessage());
        this.reason = reason;
    }

    public ZROPLicenseException(ZROPReason reason, Throwable cause) {
        super(reason.getMessage(), cause);
        this.reason = reason;
    }

    public ZROPReason getReason() {
        return reason;
    }
}
