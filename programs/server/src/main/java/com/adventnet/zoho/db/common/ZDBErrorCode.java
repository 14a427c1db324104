package com.adventnet.zoho.db.common;

/**
 * One kind of error: its number, its name, the i18n key (or plain text) of its message with {0}
 * style places for values, and the HTTP status it answers with. The interfaces named *ErrorCodes
 * hold the constants.
 */
public class ZDBErrorCode {

   public final int errorCode;
   public final String errorName;
   public final String errorMsgKey;
   public final int httpStatusCode;
   /** Whether the request log keeps the stack trace even when the status is not 500. */
   public final boolean needsStackTrace;

   public ZDBErrorCode(int errorCode, String errorName, String errorMsgKey, int httpStatusCode) {
      this(errorCode, errorName, errorMsgKey, httpStatusCode, false);
   }

   public ZDBErrorCode(int errorCode, String errorName, String errorMsgKey, int httpStatusCode, boolean needsStackTrace) {
      this.errorCode = errorCode;
      this.errorName = errorName;
      this.errorMsgKey = errorMsgKey;
      this.httpStatusCode = httpStatusCode;
      this.needsStackTrace = needsStackTrace;
   }

   @Override
   public String toString() {
      return errorName + "(" + errorCode + ")";
   }
}
