/*
 * Turns any failure in an action into a JSON failure response instead of a thrown exception. The
 * subclass hook runs first. Errors that are not ZDBException are wrapped in the generic
 * unexpected-error code with the support mail id. The body has status, client message, code, and a
 * data object copied from the exception's fields. It is sent with the HttpStatus whose code
 * matches the exception's, and a default context is supplied so subclasses need not build one.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPNodeErrorCodes;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class ZAOPAdvancedAction<RC extends ZAOPActionContext> extends ZAOPAction<RC> {
    protected static final Logger LOGGER = Logger.getLogger(ZAOPAdvancedAction.class.getName());

    @Override
    protected final HttpResponse handleException(HttpServletRequest req, Exception exception) {
        try {
            handleException(getRequest(), exception);
        } catch (Exception e) {
            // If the hook itself throws, that exception is reported and the original one is not.
            return handleAsZDBException(e);
        }
        return handleAsZDBException(exception);
    }

    private HttpResponse handleAsZDBException(Exception exception) {
        LOGGER.log(Level.SEVERE, "Exception occurred during action, ERR ::", exception);
        ZDBException zdbException;
        if(!(exception instanceof ZDBException)) {
            String supportMail = CodeBlockExecutor.executeSilently(() -> getRequest().getDomainMap().getSupportMailId(getRequest()));
            zdbException = new ZDBException(OPNodeErrorCodes.DIST_UNEXPECTED_ERROR_OCCURRED.getErrorCode(), new Object[]{supportMail}, exception);
        }
        else {
            zdbException = (ZDBException) exception;
        }
        JSONObject respJson = new JSONObject();
        respJson.put("status", "failure").put("message", zdbException.getMsgForClient(getRequest())).put("code", zdbException.errCode.errorCode);
        JSONObject errorJson = new JSONObject();
        errorJson.put("errorNumCode", zdbException.errorNumCode);
        errorJson.put("errorName", zdbException.errorName);
        errorJson.put("httpStatusCode", zdbException.httpStatusCode);
        errorJson.put("eMail", zdbException.eMail);
        errorJson.put("userId", zdbException.userId);
        // A null errId becomes an empty string so the key stays in the JSON, because org.json's
        // put with a null value removes the key.
        errorJson.put("errorId", zdbException.errId != null ? zdbException.errId : "");
        // dynamicData is added only when present, so clients must treat the key as optional.
        if(zdbException.dynamicData != null) {
            errorJson.put("dynamicData", zdbException.dynamicData);
        }
        respJson.put("data", errorJson);
        // Linear scan over the enum; for example httpStatusCode 500 picks the constant whose
        // getCode is 500, and a code with no constant leaves httpStatus null.
        HttpStatus httpStatus = Arrays.stream(HttpStatus.values()).filter(httpStat -> httpStat.getCode() == zdbException.httpStatusCode).findFirst().orElse(null);
        return HttpResponse.create(respJson, HttpContentType.APPLICATION_JSON, httpStatus);
    }

    @Override
    protected RC createRequestContext(ZDBRequest zdbRequest) {
        // The zdbRequest argument is not needed here because the base class attaches it after this
        // returns.
        return  ZAOPActionContext.createDefaultContext();
    }

}
