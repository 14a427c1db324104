package com.adventnet.zoho.db.common;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.grid.ZDBCell;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks that end a request with the matching error, and builders of the common errors.
 */
public class ZDBCommonExceptionAPI implements ZDBCommonErrorCodes {

	private static final Logger LOGGER = Logger.getLogger(ZDBCommonExceptionAPI.class.getName());

	/** The message a formula parse error shows when a column name holds characters the parser can't read. */
	public static final String UNICODE_COLUMN_NAME_MSG = "zrpt.javaerr.common.unicode_column_name_in_formula";

	/** The view type of a table. */
	private static final int TABLE_VIEW_TYPE = 0;

	/**
	 * The current user may not perform the operation: e.g. operation " to do this operation",
	 * details a note on who may.
	 */
	public static void throwNotAuthorized(String operation, String details) throws ZDBException {
		User user = IAMUtil.getCurrentUser();
		String name = (user != null) ? user.getFullName() : "";
		throw new ZDBException(NOT_AUTHORIZED, new Object[]{name, operation, details}, null);
	}

	/** Only the server's admin users may go on. */
	public static void throwIfNotZDBAdminUser(Long zuId) throws Exception {
		if (!ZDBSecurityAPI.isZDBAdminUser()) {
			throw new ZDBException(NOT_ZDB_ADMIN_USER, null, null, zuId);
		}
	}

	public static void throwParamNotFound(String paramName, ZDBRequest req) throws ZDBException {
		throw new ZDBException(MISSING_PARAM, new Object[]{paramName}, null, req.getZDBAction());
	}

	public static void checkThrowParamNotFound(String paramName, Object value, ZDBRequest req) throws ZDBException {
		if (value == null) {
			throwParamNotFound(paramName, req);
		}
	}

	public static ZDBException getParamNotInAllowedValuesExp(String paramName, String value, ZDBRequest req) {
		return new ZDBException(INVALID_PARAM_VALUE, new Object[]{paramName, value}, null, req.getZDBAction());
	}

	public static void throwUnknownAction(String action, ZDBRequest req) throws ZDBException {
		throw new ZDBException(UNKNOWN_ACTION, new Object[]{action}, null, req.getRequestURI());
	}

	/** The parameter's value is not one of the formats allowed, e.g. ZOHO_OUTPUT_FORMAT "XML" where only "JSON" is. */
	public static void throwFormatNotProper(String paramName, String value, String allowedValues, ZDBRequest req) throws ZDBException {
		throw new ZDBException(ZDBReportAPIErrorCodes.INVALID_API_PARAM, new Object[]{value, paramName, allowedValues}, null);
	}

	/**
	 * Errors of a column change: a ZDBException goes on as it is, any other is logged with the
	 * change it happened in and ends as an internal error.
	 */
	public static void handleColumnRelatedException(Exception ex, String exceptionInfo) throws Exception {
		if (ex instanceof ZDBException) {
			throw ex;
		}
		LOGGER.log(Level.SEVERE, exceptionInfo, ex);
		throw new ZDBException(INTERNAL_SERVER_ERROR, null, ex, exceptionInfo);
	}

	/** A table being loaded in batches is locked against design changes until the load ends. */
	public static void checkAndThrowifDDLLockEnabledforDbObj(Long objId, ZDBRequest req) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		if ("true".equals(vc.getViewProp("ENABLEDDLLOCK"))) {
			throw new ZDBException(DDL_LOCK_ENABLED, new Object[]{vc.getDisplayName()}, null, objId);
		}
	}

	public static void checkAndThrowIfNotTable(ViewConfig vc) throws ZDBException {
		if (vc.getViewType() != TABLE_VIEW_TYPE) {
			throw new ZDBException(NOT_A_TABLE, new Object[]{vc.getDisplayName()}, null);
		}
	}

	/** A data model's values are cells. */
	public static void checkAndThrowForZDBCell(Object value) {
		if (value != null && !(value instanceof ZDBCell)) {
			throw new IllegalArgumentException("Only a ZDBCell can be set in the model, not " + value.getClass().getName());
		}
	}

	/** Internet Explorer is not supported. */
	public static void checkAndThrowIfBrowserNotAllowed(ZDBRequest req, String productName) throws ZDBException {
		if (req instanceof ZDBRequestHttpImpl && "IE".equals(ZDBGeneralUtil.getBrowser(((ZDBRequestHttpImpl) req).request))) {
			throw new ZDBException(BROWSER_NOT_SUPPORTED, new Object[]{productName}, null);
		}
	}

	/**
	 * A formula that the lexer could not read: when it holds characters outside ASCII (a column
	 * name in another script that is not in brackets), the error says so.
	 */
	public static void checkAndThrowUnicodeParseError(Throwable err, String msgKey, String formula) throws ZDBException {
		if (formula != null && !formula.chars().allMatch(c -> c < 128)) {
			throw new ZDBException(UNICODE_COLUMN_NAME_ERROR, new Object[]{msgKey}, err, formula);
		}
	}

	public static void setsNeedsOtherDetailsAndThrow(ZDBException ex) throws ZDBException {
		ex.needsOtherDetails = true;
		throw ex;
	}

	/** Someone else changed the design since the user opened it: who and when. */
	public static void throwDesignModExp(Long modTime, String modifiedBy, ZDBRequest req) throws ZDBException {
		throw new ZDBException(DESIGN_MODIFIED, new Object[]{modifiedBy, new Date(modTime)}, null);
	}

	public static void throwFailureInReadingRequest(Exception e, String placeOfCall, ZDBRequest req) throws ZDBException {
		throw new ZDBException(REQUEST_READ_FAILURE, new Object[]{e.getMessage()}, e, placeOfCall);
	}
}
