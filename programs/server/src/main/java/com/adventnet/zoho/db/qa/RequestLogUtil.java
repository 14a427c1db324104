/*
 * Turns request outcomes and failures into log output. Any Throwable is first resolved to a
 * ZDBException by getZDBException, then fillRequestInfo writes it as a comma-separated row of
 * quoted request fields into a StringWriter. logException sends that row to DBErrorLogger when
 * enabled, sends a structured map through logNewImpl, and prints the row plus a stack trace to
 * stderr. fillRequestLogInfo extends the same row with owner, schema and stats columns. Calls
 * share a synchronized request counter and pass the throwable, the logged error instance and extra
 * log text between them as request attributes.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.client.ClientErrorCodes;
import com.adventnet.client.ClientException;
import com.adventnet.client.util.web.ExceptionUtils;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBAdditionInfoException;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBIAMErrorCodes;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.util.ZRStatsUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.logger.LogAPI;
import com.zoho.logs.manager.agent.AgentConf;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;

/**
 * Implementing ZDBCommonErrorCodes is what lets the unqualified codes below, such as
 * PAGE_NOT_FOUND and INTERNAL_SERVER_ERROR, resolve without a prefix.
 */
public class RequestLogUtil implements ZDBCommonErrorCodes {

	private static Logger logger = Logger.getLogger(RequestLogUtil.class.getName());

	/**
	 * getZDBException compares an IAMException error code against this value to choose
	 * UNABLE_TO_SET_REFERENCE, so reassigning this public field changes that mapping for every
	 * caller.
	 */
	public static String errorcode = "REFERENCE_INVALID";
	/**
	 * Read and incremented only inside the synchronized getNextRequestId, so ids stay unique
	 * across threads.
	 */
	private static volatile long requestCount = 0;

	/**
	 * Returns the resolved exception in every case. When checkAlreadyLogged is true and
	 * "___ZDB_ERROR_INST" is already set on the request, nothing is written and instId is left as
	 * it was, so one failure seen by several handlers is logged once.
	 */
	public static ZDBException logException(ZDBRequest req, Throwable th, boolean checkAlreadyLogged) {
		// Resolution runs before the duplicate check so that a caller skipping the log still gets
		// a mapped exception to report.
		ZDBException zdbEx = getZDBException(th, req);
		if (checkAlreadyLogged) {
			ZDBException lEx = (ZDBException) req.getAttribute("___ZDB_ERROR_INST");
			if (lEx != null) {
				return zdbEx;
			}
		}
		StringWriter strBuf = new StringWriter(1000);
		strBuf.append("\nERROROCCURED,");
		Long reqId = (Long) req.getAttribute("___ZDB_REQUEST_ID");
		long id = reqId != null ? reqId.longValue() : -1;
		req.setAttribute("___ZDB_THROWABLE", th);
		// Marks where the row starts, so errorLog holds the row without the "ERROROCCURED," prefix
		// and without the details and trace appended later.
		int index = strBuf.getBuffer().length();
		// timeTaken is passed as -1 because error rows carry no duration.
		String instId = fillRequestInfo(strBuf, req, zdbEx, zdbEx.httpStatusCode, -1, id, true);
		String errorLog = strBuf.getBuffer().substring(index);
		if (ZDBGeneralUtil.needErrorLogTableLogging()) {
			DBErrorLogger.add(errorLog);
		}
		logNewImpl(zdbEx, req);
		// The exception args go only to the stderr copy, because errorLog was already cut from the
		// buffer above.
		if (zdbEx != null && zdbEx.args != null) {
			strBuf.append("\nOtherDetails:").append(Arrays.toString(zdbEx.args));
		}
		strBuf.append("\n");
		// Prints the trace of the resolved exception rather than the raw throwable.
		th = zdbEx != null ? zdbEx : th;
		if (th != null) {
			th.printStackTrace(new PrintWriter(strBuf));
		}
		System.err.println(strBuf.toString()); // No I18N
		// The marker is set only in checking mode, so a call with false never stops a later
		// checking call from logging.
		if (checkAlreadyLogged) {
			req.setAttribute("___ZDB_ERROR_INST", zdbEx);
		}
		zdbEx.instId = instId;
		return zdbEx;
	}

	/**
	 * The new ZDBException passes through getZDBException unchanged, because its first loop stops
	 * at once on a ZDBException; the duplicate check is off.
	 */
	public static void logNewException(ZDBRequest req, ZDBErrorCode ecp, Object[] otherArgs, Throwable exCause) {
		ZDBException ex = new ZDBException(ecp, otherArgs, exCause);
		RequestLogUtil.logException(req, ex, false);
	}

	/**
	 * Column order is request info, then the four fillOtherInfo columns, then the stats string.
	 * With cache mode 2 and the default threshold of 5000, a timeTaken of 6200 stores the request
	 * as slow. A non-numeric "redis.slow.req.push.time" setting makes parseLong throw out of this
	 * method.
	 */
	public static String fillRequestLogInfo(StringWriter strBuf, ZDBRequest req, ZDBException zdbEx,
			int httpStatusCode, long timeTaken, long curReqId, boolean appendAdditionalInfo, String type,
			String ownerZuId) {
		String instId = fillRequestInfo(strBuf, req, zdbEx, httpStatusCode, timeTaken, curReqId, appendAdditionalInfo);
		fillOtherInfo(strBuf, req, type);
		String statsBuffer = ZRStatsUtil.getStatsResult(req, timeTaken);
		strBuf.append(",").append(statsBuffer);
		if (ZDBContentCacheAPI.getCacheMode() == 2) {
			if (timeTaken > Long.parseLong(ZDBGlobalSettings.get("redis.slow.req.push.time", "5000"))) {
				RedisStats.storeSlowRequest(instId, req, ownerZuId, statsBuffer);
			}
		}
		// Custom fields are built after the row is written and are only stored on the request, for
		// whatever reads "_custom_fields" later.
		addCustomInfo(req);
		return instId;
	}

	/**
	 * Any exception aborts the whole map, and "_custom_fields" is then not set at all.
	 * OLD_CACHE_TYPE must be an Integer inside the bounds of OLD_CACHE_TYPES; otherwise the cast
	 * or the index throws and lands in the catch.
	 */
	public static void addCustomInfo(ZDBRequest req) {
		try {
			Map<String, Object> customFields = new HashMap<>();
			customFields.put("_c_DBID", String.valueOf(RedisUtil.findDBID(req)));
			customFields.put("_c_OBJID", String.valueOf(req.getOptionalLongParam("OBJID")));
			customFields.put("_c_SASID", APIFactoryProvider.getThreadLocalAPI().getUserId());
			customFields.put("_c_BUILDVERSION", ZDBGeneralUtil.getCurrentBuildVersion());
			// From here on, null values are skipped, so an absent attribute produces no key
			// instead of a null entry.
			addToCustomField(customFields, "_c_SLOWNESS_TYPE", req.getAttribute("SLOWNESS_REASON"));
			addToCustomField(customFields, "_c_CACHE_STATUS", req.getAttribute("CACHE_STATUS"));
			addToCustomField(customFields, "_c_DATA_CACHE_STATUS", req.getAttribute("DC_HIT_REQ"));
			addToCustomField(customFields, "_c_COLDB_FAILURE", req.getAttribute("COLDB_FAILURE_REASON"));
			addToCustomField(customFields, "_c_CLUSTER_IP", RedisUtil.getClusterIP());
			addToCustomField(customFields, "_c_PLAN_NAME", RedisUtil.getPlanName(req));
			addToCustomField(customFields, "_c_ACTION", req.getParameter("ZDBACTION"));
			addToCustomField(customFields, "_c_CACHE_MISS_REASON", req.getAttribute("CACHEMISS_TYPE"));
			Object oldCacheType = req.getAttribute("OLD_CACHE_TYPE");
			if (oldCacheType != null) {
				customFields.put("_c_OLD_CACHE",
						RedisConstants.OLD_CACHE_TYPES[(Integer) oldCacheType]);
			}
			req.setAttribute("_custom_fields", customFields);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in request log adding info for central logging ", e);
		}
	}

	private static void addToCustomField(Map<String, Object> customFields, String key, Object value) {
		if (value != null) {
			customFields.put(key, value);
		}
	}

	/**
	 * Writes instId, action, status, time, duration, error name, email, zuid, dbId, objId, parent
	 * view, message, URL, a "-" placeholder, client address, host, details, causal trace and user
	 * agent, in that order. Every quoted column begins with its own comma. Returns the instId that
	 * starts the row.
	 */
	public static String fillRequestInfo(StringWriter strBuf, ZDBRequest req, ZDBException zdbEx, int httpStatusCode, long timeTaken, long curReqId, boolean appendAdditionalInfo)
	{
		String zuId="";

		String instId = getInstId(req, zdbEx, curReqId);
		strBuf.append(instId);

		// Rounds down to a whole second; for example, 12345 ms becomes 12000.
		long timeOfRequest = ((System.currentTimeMillis()/1000)*1000);
		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(req.getZDBAction()) );
		strBuf.append(',').append( String.valueOf(httpStatusCode) )
				.append(',').append( String.valueOf(timeOfRequest) ).append(',').append( String.valueOf(timeTaken) );

		String eMail = null;
		Long objIdForSchedule = null;
		String objId = null;
		String parentViewId = null;
		String dbId = null;

		// When the attribute is present it is cast straight to boolean, so a non-Boolean value
		// throws here.
		boolean isScheduleReq = ((req.getAttribute("ZDB_IS_SCHEDULED")==null)?false:((boolean) req.getAttribute("ZDB_IS_SCHEDULED")));

		if(isScheduleReq) {
			objIdForSchedule = (Long) req.getAttribute("OBJID");
			// If the owner lookup fails, eMail stays null and the exception's or the security
			// context's email is used below.
			try{
				eMail = ZDBZIDUtil.getUserEMailFromObjId(objIdForSchedule, req);
			}catch(Exception ex) {
				logger.log(Level.SEVERE, "Schedule Import set username Exception", ex);
			}
		}

		// Error rows take the name, email and userId from the exception. Success rows write
		// NO_ERROR and read the email and ZUID from the current security context.
		if ( zdbEx != null )
		{
			eMail = (eMail == null) ? zdbEx.eMail : eMail;
			quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(zdbEx.errCode.errorName) );
			quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(eMail) );
			zuId = String.valueOf(zdbEx.userId);
			strBuf.append(',').append( zuId );
		}
		else
		{
			eMail = (eMail == null) ? ZDBSecurityAPI.getEmailId() : eMail;
			quotedAppend( strBuf, "NO_ERROR" );
			quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(eMail) );
			zuId = String.valueOf(ZDBSecurityAPI.getZUID());
			strBuf.append(',').append( String.valueOf(zuId) );
		}
		objId = getParameter("OBJID", req);
		parentViewId = getParameter("PARENTVIEWID", req);
		// dbId comes from the parameter first, then from the DBID attribute, and the Referer
		// header can still override both.
		dbId = getParameter("DBID", req);
		if(dbId.equals("")){
			dbId = req.getAttribute("DBID")!=null ? req.getAttribute("DBID").toString() : "";
		}
		String referer = req.getHeader("Referer");
		if(referer == null){
			referer = "NOT_PRESENT";
		}
		else {
			// Every match overwrites dbId, so the last one wins: a referer with
			// "DBID=12&x=1&DBID=34" gives "34". Because [0-9]* may match nothing, "DBID=&" sets
			// dbId to "", and the VW branch is then skipped.
			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("DBID=([0-9]*)");
			Matcher mat = pattern.matcher(referer);
			while(mat.find()){
				dbId = mat.group(1);
			}
		}
		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(dbId));
		// Scheduled requests log the OBJID attribute instead of the OBJID parameter.
		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(
										(objIdForSchedule == null) ? getParameter("OBJID", req) : objIdForSchedule ));

		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL( getParameter("PARENTVIEWID", req)));
		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL( getMessageForLog(zdbEx, req)));
		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL( getRequestURL(req)));
		quotedAppend( strBuf, "-" );
		quotedAppend( strBuf, getRemoteAddr(req)  );
		quotedAppend( strBuf, ZDBGeneralUtil.hostAddr + "_" + ZDBGeneralUtil.hostInstanceName );
		// If parsing dbId or the VW check throws, the additional-details column is written without
		// the VW or query-time suffix.
		if(dbId != null && !dbId.equals("")) {
			try {
				// VW users get "_VW_DB_" added to the details. For example, details "-Not
				// Provided-" with __MYSQL_QET set to 120 become "-Not
				// Provided-_VW_DB__MYSQL_QRY_EXE_TIME=120".
				if(ColDBAdminUtil.isVWUser(Long.parseLong(dbId),req)){
					if (req.getAttribute("__MYSQL_QET") != null)
					{
						quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(getAdditionalDetails(zdbEx, req)+"_VW_DB__MYSQL_QRY_EXE_TIME="+req.getAttribute(
								"__MYSQL_QET")));
					}
					else {
						quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(getAdditionalDetails(zdbEx, req)+"_VW_DB_"));
					}
				}
				else {
					if (req.getAttribute("__MYSQL_QET") != null)
					{
						quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(getAdditionalDetails(zdbEx, req)+"_MYSQL_QRY_EXE_TIME="+req.getAttribute("__MYSQL_QET")));
					}
					else {
						quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(getAdditionalDetails(zdbEx, req)));
					}
				}
			} catch (Exception e)
			{
				logger.log(Level.SEVERE, "Stack Trace : ", e);
				quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(getAdditionalDetails(zdbEx, req)));
			}
		}
		else {
			// With no dbId there is no VW check, and only the query-time suffix can be added.
			if (req.getAttribute("__MYSQL_QET") != null)
			{
				quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(getAdditionalDetails(zdbEx, req)+"_MYSQL_QRY_EXE_TIME="+req.getAttribute("__MYSQL_QET")));
			}
			else {
				quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL(getAdditionalDetails(zdbEx, req)));
			}
		}
		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL( getCausalStackTrace(zdbEx)));
		// A missing user agent is logged as "NONE".
		quotedAppend( strBuf, EscapeUtil.escSplCharsAsSQL( req.getHeader("user-agent")==null ? "NONE" : req.getHeader("user-agent") ));
		return instId;
	}

	/**
	 * Returns "-No Exception-" for null. A non-500 status gives just "-Error Code not 500-" unless
	 * needsStackTrace is set, in which case that label is a prefix to the full summary. The
	 * summary names the deepest cause and lists a compressed run of its frames, cleaned for CSV.
	 * Any failure returns a message instead of throwing.
	 */
	public static String getCausalStackTrace( ZDBException zdbEx )
	{
		String msg = "";
		if (zdbEx == null) {
			return "-No Exception-";
		}
		try
		{
			if( zdbEx.httpStatusCode != 500 )
			{
				if (zdbEx.needsStackTrace) {
					msg += "-Error Code not 500-:Stack Trace Here ::";
				}
				else {
					return "-Error Code not 500-";
				}
			}

			Throwable th = zdbEx;
			// Follows ExceptionUtils.getCause to the deepest throwable in the chain, which is the
			// one whose frames are summarized.
			for(; th != null; )
			{
				Throwable cause = ExceptionUtils.getCause(th);
				if( cause == null )
				{
					break;
				}
				th = cause;
			}

			StringBuilder strBuf = new StringBuilder();
			String clsName = th.getClass().getName();
			// For a class in the default package, lastIndexOf gives -1, so the whole name is kept.
			clsName = clsName.substring( clsName.lastIndexOf( '.' ) + 1 );
			strBuf.append(msg);
			strBuf.append( clsName );
			strBuf.append( ":" ).append( th.getMessage() );
			StackTraceElement[] trace = th.getStackTrace();

			// With "zr.full.stack.trace" set to "true", 500 errors also get their full trace
			// logged at INFO.
			if (zdbEx.httpStatusCode == 500 ) {
				if ("true".equals(ZDBGlobalSettings.get("zr.full.stack.trace"))) {
					logger.log(Level.INFO, "500 stack /n", zdbEx);
				}
			}

			// Frames before the first com.adventnet.zoho. or com.zoho.reports. frame are kept, but
			// each org.apache frame shrinks to '.'. Once app frames start, the first non-app frame
			// ends the list. For frames org.apache.A, org.apache.B, com.zoho.reports.Foo.run:10,
			// java.lang.Thread.run, the output is ".. at Foo.run(LN:10)".
			boolean dbStackStarted = false;
			for( int i=0; i < trace.length; i++ )
			{
				String className = trace[i].getClassName();
				if( !dbStackStarted )
				{
					if( className.startsWith( "com.adventnet.zoho.") || className.startsWith("com.zoho.reports.") )
					{
						dbStackStarted = true;
					}
				}
				else
				{
					if( !( className.startsWith( "com.adventnet.zoho.") || className.startsWith("com.zoho.reports.") ) )
					{
						break;
					}
				}

				if( !dbStackStarted && className.startsWith( "org.apache" ) )
				{
					strBuf.append('.');
				}
				else
				{
					int endIndex = className.lastIndexOf('.');
					if( endIndex > -1 )
					{
						className = className.substring(endIndex+1);
					}
					strBuf.append(" at ").append( className ).append('.').append( trace[i].getMethodName() )
							.append("(LN:").append(trace[i].getLineNumber()).append(")");
				}
			}

			return replaceForCSV( strBuf.toString() );
		}
		catch( Throwable e )
		{
			logger.log( Level.SEVERE, "Stack Trace : ", e );
			return " Exception Occurred when trying to get StackTrace "+e.getMessage();
		}
	}

	/**
	 * Walks the cause chain. Each ZDBException with args adds " -- [a, b]", and each
	 * ZDBAdditionInfoException adds " ---- message". ADDITIONALLOGPARAMS then adds " -- params".
	 * For args {5, "x"}, the CSV cleanup turns " -- [5, x]" into " -- [5_ x]". An empty result
	 * becomes "-Not Provided-".
	 */
	public static String getAdditionalDetails( ZDBException zdbEx, ZDBRequest req )
	{
		try
		{
			String message = "";
			for( Throwable th = zdbEx; th != null; th = ExceptionUtils.getCause(th) )
			{
				if( th instanceof ZDBException )
				{
					Object[] args = ( (ZDBException) th ).args;
					// A ZDBException with null args throws here, and the method then returns the
					// "Exception Occurred" text.
					if( args.length > 0 )
					{
						message += " -- " + Arrays.toString(args);
					}
				}
				else if(th instanceof ZDBAdditionInfoException) {
					message += " ---- " + th.getMessage();
				}
			}
			// The attribute must be a String; addToAddtnlLogParams always stores one.
			String addParams = (String) req.getAttribute("ADDITIONALLOGPARAMS");
			if (addParams != null)
			{
				message += " -- " + addParams;
			}
			if( message.length() == 0 )
			{
				message = "-Not Provided-";
			}

			return replaceForCSV( message );
		}
		catch( Throwable e )
		{
			logger.log( Level.SEVERE, "Stack Trace : ", e );
			return " Exception Occurred when trying to get additional details!! "+e.getMessage();
		}
	}

	/**
	 * Reuses the exception's instId, so a failure logged twice keeps one identity. Otherwise it
	 * builds "'<session>',<reqId>", for example "'ABC',42", taking a fresh counter value when
	 * reqId is -1. The result is stored back on the exception.
	 */
	private static String getInstId( ZDBRequest req, ZDBException zdbEx, long reqId )
	{
		String instId = null;
		if( zdbEx != null )
		{
			instId = zdbEx.instId;
		}

		if( instId == null )
		{
			if( reqId == -1 )
			{
				reqId = getNextRequestId();
			}

			String sessionId = "NOSESSIONID";
			if( req instanceof ZDBRequestHttpImpl )
			{
				try
				{
					sessionId = ((ZDBRequestHttpImpl) req).request.getSession().getId();
				}
				catch (Exception e)
				{
					//Session destroyed already
					logger.log(Level.SEVERE, ""+e.getMessage());
				}
			}
			instId = "'"+ EscapeUtil.escSplCharsAsSQL(sessionId) +"'," + reqId;
		}

		if( zdbEx != null )
		{
			zdbEx.instId = instId;
		}

		return instId;
	}

	/**
	 * Turns a missing parameter into "" so that callers can compare it and append it without null
	 * checks.
	 */
	public static String getParameter( String parameterName, ZDBRequest req ) {
		String value = req.getParameter(parameterName);
		return  (value != null) ? value : "";
	}

	/**
	 * Returns "" when there is no exception or no logging message; otherwise returns the
	 * CSV-cleaned message.
	 */
	public static String getMessageForLog( ZDBException zdbEx, ZDBRequest req ) {
		String message = null;
		if( zdbEx != null ) {
			message = zdbEx.getMsgForLogging(req);
		}
		if( message != null ) {
			message = replaceForCSV( message );
		}
		else {
			message = "";
		}

		return message;
	}

	/**
	 * Does no escaping; callers escape the value first. StringWriter.append writes "null" for a
	 * null value, so a missing email shows up as 'null'.
	 */
	private static final void quotedAppend( StringWriter strBuf, String value ) {
		strBuf.append(",'").append(value).append("'");
	}

	/**
	 * Commas become underscores, newlines become spaces and double quotes become single quotes:
	 * a,b plus a newline plus "c" becomes a_b 'c'. Throws on null input.
	 */
	private static String replaceForCSV( String info ) {
		return info.replace( ',','_' ).replace( '\n',' ' ).replace( '"','\'' );
	}

	/**
	 * Requests that are not HTTP have no URL and are logged as "-NA-".
	 */
	private static String getRequestURL(ZDBRequest req) {
		if( !(req instanceof ZDBRequestHttpImpl) ) {
			return "-NA-";
		}
		ZDBRequestHttpImpl reqImpl = (ZDBRequestHttpImpl) req;
		return reqImpl.getRequestURL().toString();
	}

	/**
	 * Gives 0 for requests that are not HTTP; used only in the "Post too large" log text.
	 */
	private static long getContentLength(ZDBRequest req) {
		return (req instanceof ZDBRequestHttpImpl) ? ((ZDBRequestHttpImpl) req).request.getContentLength() : 0;
	}

	/**
	 * Checks three sources in order: the "___ZDB_REQUEST_REMOTE_ADDR" attribute, the HTTP remote
	 * address, then this host's own address.
	 */
	public static String getRemoteAddr(ZDBRequest req) {
		Object remoteAddr = req.getAttribute("___ZDB_REQUEST_REMOTE_ADDR");
		if (remoteAddr != null) {
			return (String) remoteAddr;
		}
		return ( req instanceof ZDBRequestHttpImpl ) ? ( ( ZDBRequestHttpImpl ) req ).request.getRemoteAddr() : ZDBGeneralUtil.hostAddr;
	}

	/**
	 * Returns the value before the increment, so ids start at 0.
	 */
	public static synchronized long getNextRequestId() {
		return requestCount++;
	}

	/**
	 * The first pass returns the first ZDBException found anywhere in the cause chain, unchanged.
	 * When none exists, the second pass walks again from the top and maps known types. A failure
	 * while mapping is logged, and if nothing was mapped the result is INTERNAL_SERVER_ERROR,
	 * whose reason is also logged. Never returns null.
	 */
	public static ZDBException getZDBException( Throwable th, ZDBRequest req ) {
		Throwable curEx = null;
		ZDBException zdbEx = null;
		try
		{
			for( curEx = th; !(curEx instanceof ZDBException) && curEx != null; )
			{
				Throwable cause = ExceptionUtils.getCause(curEx);
				if (cause==null)
				{
					break;
				}
				curEx = cause;
			}

			zdbEx = (curEx instanceof ZDBException) ? (ZDBException)curEx : null;

			if( zdbEx == null )
			{
				curEx = th;

				for(; curEx != null; )
				{
					// ClientException, ZDBSQLException, SQLException and "Post too large" end the
					// walk whether or not they produced a mapping.
					if (curEx instanceof ClientException) {
						ClientException ce = (ClientException) curEx;
						if (ce.getErrorCode().equals(ClientErrorCodes.VIEW_NOT_PRESENT.getCode())) {
							zdbEx = new ZDBException(PAGE_NOT_FOUND, null, ce);
						}
						break;
					} else if (curEx instanceof ZDBSQLException) {
						ZDBSQLException sqEx = (ZDBSQLException) curEx;
						if (sqEx.killedFromCode) {
							zdbEx = new ZDBException(QUERY_TIME_EXCEEDED, new Object[] {sqEx.killMessage}, th);
						}
						break;
					} else if ( curEx instanceof IllegalStateException && "Post too large".equals(curEx.getMessage())) {	//No I18N
						zdbEx = new ZDBException(REQUEST_POST_TOO_LARGE, null, th, "Post Size is "+getContentLength(req));
						break;
					} else if (curEx instanceof SQLException) { //Internal ReadOnly Exception
						SQLException sqEx = (SQLException) curEx;
						// SQL error code 1142 maps to RO_MODE; other SQL errors end the walk
						// unmapped.
						if (sqEx.getErrorCode() == 1142) {
							zdbEx = new ZDBException(ZDBIAMErrorCodes.RO_MODE, null, sqEx);
						}
						break;
					} else if (curEx instanceof IAMSecurityException) {

						IAMSecurityException iex = (IAMSecurityException)curEx;
						String errorName = iex.getErrorCode();

						ZDBErrorCode errCode = null;
						// Names with special handling set zdbEx but leave errCode null, so the
						// walk goes on to the cause. Only the generic table entry ends it.
						for (int i=0; i<ZDBIAMErrorCodes.MAPPING.length; i++) {
							if (errorName.equals(ZDBIAMErrorCodes.MAPPING[i].errorName)) {
								if (errorName.equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE")) {	//No I18N
									String cFileSizeOpType = (String) req.getAttribute("__ZDB_OPERATIONTYPE");
									// Casting to long requires "__ZDB_MAXFILE_SIZE" to be present.
									// A null throws, the outer catch logs it, and the result falls
									// back to INTERNAL_SERVER_ERROR.
									long sizeMB = (long) req.getAttribute("__ZDB_MAXFILE_SIZE");
									if (cFileSizeOpType != null && cFileSizeOpType.equals("IMPORT")) {
										String supId = req.getDomainMap().getSupportMailId(req);
										// Hosted, non-custom-domain builds get the LOCAL variant;
										// custom domains and on-premise builds get the DOMAIN
										// variant. Both carry the support mail id and the size.
										if (!req.getDomainMap().isCustomDomain() && !ZDBUtil.IS_ONPREMISE_BUILD) {
											zdbEx = new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_LOCAL, new Object[]{supId,sizeMB}, null);
										}
										else {
											zdbEx = new ZDBException(ZDBImportErrorCodes.FILE_EXCEEDS_SIZE_DOMAIN, new Object[]{supId,sizeMB}, null);
										}
									} else {
										zdbEx = new ZDBException(ZDBIAMErrorCodes.FILE_SIZE_MORE_THAN_ALLOWED_SIZE, new Object[]{sizeMB}, null);
									}
								}
								else if (errorName.equals("INVALID_CSRF_TOKEN")) {	//No I18N
									String supId = req.getDomainMap().getSupportMailId(req);
									zdbEx = new ZDBException(ZDBIAMErrorCodes.INVALID_CSRF_TOKEN, new Object[]{supId}, null);
								}
								else if (errorName.equals("REMOTE_IP_LOCKED")) { //No I18N
									zdbEx = new ZDBException(ZDBIAMErrorCodes.REMOTE_IP_LOCKED);
								}
								else if (errorName.equals("WRITE_OPERATION_NOT_ALLOWED")) { //No I18N
									zdbEx = new ZDBException(ZDBIAMErrorCodes.RO_MODE, null, null);
								}
								else {
									errCode = ZDBIAMErrorCodes.MAPPING[i];
								}
								break;
							}
						}

						if (errCode != null) {
							// The generic mapping passes the offending parameter name as its only
							// argument.
							zdbEx = new ZDBException(errCode,new Object[]{iex.getParameterName()}, curEx);
							break;
						}
					} else if ( ( curEx instanceof DataAccessException ) &&
							"No rows found for the table UserDomains in this DataObject".equals( curEx.getMessage() ) &&
							Boolean.TRUE.equals(req.getAttribute("ZDB_IS_API_CALL")) && ( req.getAttribute("ZOHO_INTEGRATION") == null || Boolean.FALSE.equals(req.getAttribute("ZDB_IS_API_CALL")) ) )
					{
						// With ZDB_IS_API_CALL already TRUE, the last test in the condition
						// reduces to ZOHO_INTEGRATION being absent.
						zdbEx = new ZDBException( ZDBIAMErrorCodes.INVALID_EMAIL_API,null,curEx );
					} else if (curEx instanceof IAMException) {
						// A null error code throws here, and the outer catch then leads to the
						// INTERNAL_SERVER_ERROR fallback.
						String errorCode = ((IAMException)curEx).getErrorCode( );
						if (errorCode.equals("DB"))
						{
							zdbEx = new ZDBException( ZDBMetaDataErrorCodes.DB_NOT_PRESENT, null, curEx );
						} else if (errorCode.equals( "DBOBJ" )) {
							zdbEx = new ZDBException( ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1, null, curEx );
						} else if (errorCode.equals("SLIDE")) {
							zdbEx = new ZDBException( ZDBMetaDataErrorCodes.SLIDESHOW_NOT_AVAILABLE, null, curEx );
						}  else if (errorCode.equals("API_INVALID_EMAIL_API")) {
							zdbEx = new ZDBException( ZDBIAMErrorCodes.INVALID_EMAIL_API,null,curEx );
						} else if ( errorcode.equals( errorCode ) ) {
							zdbEx = new ZDBException( UNABLE_TO_SET_REFERENCE, null, curEx );
						}
					}
					// Branches that don't break lead here, so a deeper cause can replace a mapping
					// made further up the chain.
					Throwable cause = ExceptionUtils.getCause(curEx);
					if (cause==null)
						break;
					curEx = cause;
				}
			}
		}
		catch( Exception ex )
		{
			logger.log( Level.SEVERE, "Stack Trace : ", ex );
		}

		if( zdbEx == null )
		{
			zdbEx = new ZDBException( INTERNAL_SERVER_ERROR, null, th );
			logReasonForInternalServerError(zdbEx);
		}

		return zdbEx;
	}

	/**
	 * Wraps the summary in a new Throwable so that the logger prints it along with the stack of
	 * this call site.
	 */
	public static void logReasonForInternalServerError( ZDBException zdbEx ) {
		String trace = RequestLogUtil.getCausalStackTrace( zdbEx );
		Throwable th = new Throwable(trace);
		logger.log( Level.SEVERE, "Internal server error ", th );
	}

	/**
	 * Entries are joined with "::": existing "a" plus "b" gives "a::b". The value is stored as a
	 * String, as getAdditionalDetails expects.
	 */
	public static void addToAddtnlLogParams(ZDBRequest req, String str) {
		StringBuilder sb = new StringBuilder();
		Object additionalLogParams = req.getAttribute("ADDITIONALLOGPARAMS");
		if (additionalLogParams != null)
		{
			sb.append(additionalLogParams);
			sb.append("::"); // No I18N
		}
		sb.append(str);
		req.setAttribute("ADDITIONALLOGPARAMS", sb.toString());
	}


	/**
	 * Appends four columns without quotes. If a call throws partway, the columns already written
	 * stay, and the row ends up shorter.
	 */
	public static void fillOtherInfo(StringWriter strBuf, ZDBRequest req, String type) {
		try {
			Long zuId = RequestLogFilter.getOwnerZuId(req);
			strBuf.append(",").append(String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId()));
			strBuf.append(",").append(APIFactoryProvider.getThreadLocalAPI().getSchemaName());
			strBuf.append(",").append(String.valueOf(zuId));
			strBuf.append(",").append(type);
		}catch(Exception e) {
			logger.log(Level.SEVERE,"RequestLog util fillother info", e);
		}
	}

	/**
	 * Returns null rather than the text "null", so absent values stay absent.
	 */
	public static String handleNull(Object obj) {
		if(obj != null) {
			return obj.toString();
		}
		return null;
	}

	static boolean isVersionCheckReq(ZDBRequest req) {
		String action = req.getParam("ZDBACTION", "");
		if(action.equalsIgnoreCase("VERSIONCHECK")) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the throwing variant.
	 */
	public static boolean canAllow(Long zuId, boolean isAPIAlone) {
		return canAllow(zuId, isAPIAlone, true);
	}

	/**
	 * isAPIAlone picks the block list. An error during the check leaves the user allowed. A
	 * blocked user gets BLOCKED_USER thrown when canThrow is set, and false returned otherwise.
	 */
	public static boolean canAllow(Long zuId, boolean isAPIAlone, boolean canThrow) {
		boolean canAllow = true;
		try {
			String property = ( isAPIAlone ? "zdb.block.api.users" : "zdb.block.users");
			if(ZDBGlobalSettings.isNewImplmn(zuId, property)) {
				logger.log( Level.INFO, "Blocked user has tried Accessing. ZUID : {0}",
						zuId);
				canAllow = false;
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception in ReportAPI Servlet's can allow ",e);
		}
		if(!canAllow && canThrow) {
			throw new ZDBException(ZDBReportAPIErrorCodes.BLOCKED_USER,null,null);
		}
		return canAllow;
	}


	/**
	 * Any value of "zr.newlogimpl.enabled" other than "true" (ignoring case) turns this off. The
	 * zuid, zsoid and sasid lookups each fail on their own, but a failure anywhere else drops the
	 * whole record and logs it at SEVERE.
	 */
	public static void logNewImpl( ZDBException ex, ZDBRequest req) {

		if(! Boolean.valueOf(ZDBGlobalSettings.get( "zr.newlogimpl.enabled",  "true") )) {
			return;
		}
		try  {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			LogAPI logApi = LogAPI.getLogApiObj();
			Map<String,Object> map = new HashMap<>();
			map.put("thread_id", Thread.currentThread().getId());
			map.put("req_id", LogClientThreadLocal.getRequestID());
			
			try {
				map.put("zuid",  req.getZUID());
			} catch(Exception catchEx) {
				logger.log(Level.FINE, " newImpl zuid Log error -> ", catchEx); //NO I18N
			}
			try {
				map.put("zsoid",  String.valueOf(req.getZSOID()));
			} catch(Exception catchEx) {
				logger.log(Level.FINE, " newImpl zsoid Log error -> ", catchEx); //NO I18N
			}
			try {
				map.put("sasid",  APIFactoryProvider.getThreadLocalAPI().getUserId());
			} catch(Exception catchEx) {
				logger.log(Level.FINE, " newImpl sasid Log error -> ", catchEx); //NO I18N
			}
			
			map.put("stacktrace", sw.toString());
			map.put("message", getMessageForLog(ex, req));
			map.put("additional_message", getAdditionalDetails(ex, req));
			map.put("error_code", ex.errorName);
			map.put("action", req.getZDBAction());
			map.put("dbid", RedisUtil.findDBID(req));
			map.put("objid", req.getOptionalLongParam("OBJID"));
			map.put("status", ex.httpStatusCode);
			map.put("req_uri", req.getRequestURI());
			map.put("client_ip", RequestLogUtil.getRemoteAddr(req));
			map.put("user_agent",  EscapeUtil.escSplCharsAsSQL( req.getHeader("user-agent")==null ? "NONE" : req.getHeader("user-agent") ) );

			logApi.log("exception", AgentConf.globalConf.getServiceName(), map);

			logger.log(Level.SEVERE," New Logged -> ");
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE," newImpl Log error -> ", exp);
		}
	}

	/**
	 * Expects a fixed order of at least 12 positions, from ZUID at 0 to ERROR_CLASSIFICATION at
	 * 11. A missing or unreadable position throws, and the record is dropped.
	 */
	public static void logClientErrors( JSONArray err ){

		try {
			Map<String,Object> map = new HashMap<>();
			map.put("ZUID", err.get(0));
			map.put("ERROR_MSG", err.getString( 1 ));
			map.put("FILENAME", err.getString( 2 ));
			map.put("ERROR_STACK", err.getString( 3 ));
			map.put("ERROR_TYPE", err.getString( 4 ));
			map.put("LINE_NUMBER", err.get(5));
			map.put("COLUMN_NUMBER", err.get(6));
			map.put("TIMESTAMP", err.getLong( 7 ));
			map.put("COUNT", err.get(8));
			map.put("EMAILID", err.getString( 9 ));
			map.put("BROWSER", err.getString( 10 ));
			map.put("ERROR_CLASSIFICATION", err.getString( 11 ));
			LogAPI logApi = LogAPI.getLogApiObj();
			logApi.log("clienterrors", AgentConf.globalConf.getServiceName(), map);
		}
		catch ( Exception e ) {
			logger.log( Level.SEVERE, " logClientErrors Log error -> ", e );
		}

	}

	/**
	 * The body catches its own failures, so the declared exception isn't raised by the logging
	 * itself. The finally block flushes the writer that holds the trace.
	 */
	public static void logMailSchException( Long dbId, String schName, Long instanceId, ZDBException ex, Long zuId ) throws Exception  {

		Map<String,Object> exMap = null;
		StringWriter sw = null;
		PrintWriter pw = null;
		try  {
			exMap = new HashMap<>();
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			exMap.put( "dbid", dbId );
			exMap.put( "instanceid", instanceId );
			exMap.put( "schedule_name", schName );
			exMap.put( "owner_zuid", zuId );
			exMap.put("error_code", ex.errorName);
			exMap.put("status", ex.httpStatusCode);
			exMap.put("stacktrace", sw.toString());
			LogAPI logApi = LogAPI.getLogApiObj();
			logApi.log("mailschexception", AgentConf.globalConf.getServiceName(), exMap);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," logMailSchException Log error -> ", e);
		}
		finally {
			pw.flush();
		}
	}

	/**
	 * Exceptions that are not ZDB exceptions are resolved through getZDBException, which can also
	 * log an internal-server-error reason. Only the zuid lookup is guarded on its own; any other
	 * failure drops the record. Any value of "conn.failures.enabled" other than "true" (ignoring
	 * case) turns this off.
	 */
	public static void logConnectorFailure( long connDbInfoId, long dbId, Exception ex, int failureCount, String service, ZDBRequest req ) {
		if(! Boolean.valueOf(ZDBGlobalSettings.get( "conn.failures.enabled",  "true") )) {
			return;
		}
		try  {
			ZDBException zdEx = (ex instanceof ZDBException) ? (ZDBException) ex : getZDBException(ex, req);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			zdEx.printStackTrace(pw);
			LogAPI logApi = LogAPI.getLogApiObj();
			Map<String,Object> map = new HashMap<>();
			
			map.put("conn_service", service);
			map.put( "dbid", dbId );
			map.put("conndbinfoid", connDbInfoId);
			try {
				map.put("zuid",  req.getZUID());
			} catch(Exception catchEx) {
				logger.log(Level.FINE, "zuid Log error -> ", catchEx); //NO I18N
			}
			map.put("emailid", req.getEmailId());
			map.put("stacktrace", sw.toString());
			map.put("error_code", zdEx.errorName);
			map.put("message", getMessageForLog( zdEx, req ));
			map.put("failure_count", failureCount );
			map.put("thread_id", Thread.currentThread().getId());
			map.put("action", req.getZDBAction());
			logApi.log("connfailures", AgentConf.globalConf.getServiceName(), map);
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE," Conn Failure Log error -> ", exp);
		}
	}
}
