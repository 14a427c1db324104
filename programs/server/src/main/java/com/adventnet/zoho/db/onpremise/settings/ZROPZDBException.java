package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants.ZropCodeMessage;

/**
 * Carries a user management failure through the API layer as a ZDBException: its error code is the
 * ZropCodeMessage code (30056, the general on-premise error, where that code is not numeric) and its
 * message key the ZropCodeMessage message.
 */
public class ZROPZDBException extends ZDBException {

    private final ZROPUserMgmtException userMgmtException;

    public ZROPZDBException(ZROPUserMgmtException userMgmtException) {
        super(toErrorCode(userMgmtException.getZropCodeMessage()), null, userMgmtException);
        this.userMgmtException = userMgmtException;
    }

    private static ZDBErrorCode toErrorCode(ZropCodeMessage codeMessage) {
        String code = codeMessage.getCode();
        int number = code.matches("\\d+") ? Integer.parseInt(code) : Integer.parseInt(ZropCodeMessage.ZROP_ERROR.getCode());
        return new ZDBErrorCode(number, codeMessage.name(), codeMessage.getMessage(), 400);
    }

    public ZROPUserMgmtException getUserMgmtException() {
        return userMgmtException;
    }
}
