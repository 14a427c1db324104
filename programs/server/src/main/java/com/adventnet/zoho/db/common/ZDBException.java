package com.adventnet.zoho.db.common;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.i18n.I18NAPI;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The server's error: an error code, the values for the places in its message, and other details
 * that go to the log only. It records the user it happened for.
 */
public class ZDBException extends RuntimeException {

   private static final AtomicLong COUNTER = new AtomicLong();

   public final ZDBErrorCode errCode;
   public final int errorNumCode;
   public final String errorName;
   public final int httpStatusCode;
   public final boolean needsStackTrace;
   /** The values for the places {0}, {1}… in the message. */
   public final Object[] valsToReplace;
   /** Details for the log, not shown to the user unless needsOtherDetails is set. */
   public final Object[] args;
   public boolean needsOtherDetails;
   /** Details a client screen uses to explain the error, e.g. the views a change affects. */
   public JSONObject dynamicData;
   /** Set by the request log; the id under which the error is logged. */
   public String instId;
   /** This error's own id, shown to the user to quote. */
   public final String errId;
   public final Long userId;
   public final String eMail;

   public ZDBException(ZDBErrorCode errCode) {
      this(errCode, (Object[]) null, null, new Object[0]);
   }

   public ZDBException(ZDBErrorCode errCode, Object[] valsToReplace, Throwable cause, Object... args) {
      super(errCode.errorName + (valsToReplace != null ? " " + Arrays.toString(valsToReplace) : ""), cause);
      this.errCode = errCode;
      this.errorNumCode = errCode.errorCode;
      this.errorName = errCode.errorName;
      this.httpStatusCode = errCode.httpStatusCode;
      this.needsStackTrace = errCode.needsStackTrace;
      this.valsToReplace = valsToReplace;
      this.args = args;
      this.errId = Long.toString(System.currentTimeMillis(), 36) + "-" + COUNTER.incrementAndGet();
      User user = IAMUtil.getCurrentUser();
      this.userId = (user != null) ? Long.valueOf(user.getZUID()) : null;
      this.eMail = (user != null) ? user.getPrimaryEmail() : null;
   }

   /** With a detail for the log (msg); args are the values for the places in the message. */
   public ZDBException(ZDBErrorCode errCode, Throwable cause, String msg, Object[] args) {
      this(errCode, args, cause, msg);
   }

   /** With the data (dynamicData) that the error response carries beside the message. */
   public ZDBException(ZDBErrorCode errCode, Object[] valsToReplace, JSONObject dynamicData, Throwable cause, Object... args) {
      this(errCode, valsToReplace, cause, args);
      this.dynamicData = dynamicData;
   }

   /** Whether this error is of the given kind (the constant itself; numbers repeat across lists). */
   public boolean isInstanceOf(ZDBErrorCode code) {
      return errCode == code;
   }

   /** The message in the request's language, its places filled. */
   public String getMsgForClient(ZDBRequest req) {
      return I18NAPI.getValForRequest(req, errCode.errorMsgKey, valsToReplace);
   }

   /** The message in the default language, for the log. */
   public String getMsgForLogging(ZDBRequest req) {
      return I18NAPI.get(null, null, null, null).f(errCode.errorMsgKey, valsToReplace);
   }
}
