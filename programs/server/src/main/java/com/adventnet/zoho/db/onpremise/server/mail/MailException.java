/*
 * Carries a numeric mail error code along with the message. Constructors that take a ZDBErrorCode
 * copy its errorCode number, or store 0 when it is null. The message-only and cause constructors
 * leave the code at 0 until setErrorCode is called.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Unchecked exception for mail operations, carrying an optional error code
 */
public class MailException extends RuntimeException {
    
    private int errorCode;
    
    public MailException(String message) {
        super(message);
    }
    
    public MailException(String message, ZDBErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode != null ? errorCode.errorCode : 0;
    }
    
    public MailException(String message, ZDBErrorCode errorCode, Object[] errorParams) {
        super(message);
        this.errorCode = errorCode != null ? errorCode.errorCode : 0;
    }
    
    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
