/*
 * Servlet filter that wraps each request with bookkeeping before passing it on: a request id, the
 * owner and acting user, a tagged thread name and instrumentation record, an optional DDL/DML lock
 * and Redis thread stats. Afterwards a finally block releases the lock and, except for
 * version-check requests, writes one masked log line and Redis request stats. It then clears
 * per-thread state and restores the thread name. logScheduleRequest writes a comparable log line
 * for scheduled work that has no HTTP request.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.sqltable.AppSerToDBSerSsh;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.util.ZRStatsUtil;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestLogFilter implements Filter, ZDBCommonErrorCodes {

	  private static final Logger REQUESTLOGGER = Logger.getLogger("ZDBRequestLogger");

	private static final Logger LOGGER = Logger.getLogger(RequestLogFilter.class.getName());

	/**
	 * Filesystem path of the web application root, set in init; it stays null if the SSH setup
	 * above it throws.
	 */
	public static String webContext=null;

    public RequestLogFilter() {
       }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
		try {
			// A failure here is only logged, so the filter still starts.
			if(ZDBUtil.IS_SAS_BUILD) {
				AppSerToDBSerSsh.init();
			}
			//WEB ROOT DIR contains context root dir
			webContext = filterConfig.getServletContext().getRealPath("");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while init of AppsertoDBSerssh ",e);
		}
    }

    @Override
     public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain)
    		throws IOException, ServletException {

    	ZDBException zdbEx = null;
    	long startTime = System.currentTimeMillis();
    	 long userid = -1;
    	 // Taken before anything that can fail, so even failed requests are logged with an id.
    	 long curReqId = RequestLogUtil.getNextRequestId();
    	 ZDBRequest req = new ZDBRequestHttpImpl((HttpServletRequest)request, false);
    	 String threadName ="";
    	 String origThreadName = Thread.currentThread().getName();
    	 long zuid = -1;
		try {
			// Taken when either locking or lock statistics are on; the finally block checks the
			// same two flags to release it.
			if(DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable() ) {
			DBLocking.ddldmlLock(req, true, startTime);
			}
			request.setAttribute("___ZDB_REQUEST_ID", curReqId);
			request.setAttribute("___ZDB_REQUEST_REMOTE_ADDR", RequestLogUtil.getRemoteAddr(req));
            zuid = getOwnerZuId(req);
			userid = ZDBGeneralUtil.getUserId();
			addSASUserIdToInstrumentationRequest(userid);
			ZDBGeneralUtil.setSASUserAndOwnerZuIdInMap(userid, zuid);
			// Appends the DBID or OBJID suffix to this pooled thread's name. origThreadName is
			// restored in finally so suffixes do not pile up across requests.
			setThreadName(req);
			threadName = Thread.currentThread().getName();
			String action = req.getParam("ZDBACTION", "");
			RedisStats.storeThreadInfo(req, startTime, threadName, String.valueOf(zuid), action);
			if (filterChain != null) 
			{
              filterChain.doFilter(request, response);
			}
			// A handler that reports failure without throwing leaves its ZDBException in this
			// attribute, so the log and stats still carry its status code.
			zdbEx = (ZDBException)request.getAttribute("___ZDB_ERROR_INST");
			
		} 
		catch (Throwable th) {
			// Every throwable is converted, kept in zdbEx so the finally block logs its status
			// instead of 200, and rethrown.
			zdbEx = RequestLogUtil.getZDBException(th, req);
			throw zdbEx;
		}
		finally {
			if (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable()) {
				DBLocking.ddldmlLock(req, false, startTime);
			}
			if ((!RequestLogUtil.isVersionCheckReq(req))) {
				logRequest(req, (HttpServletResponse)response, zdbEx, startTime, curReqId, String.valueOf(zuid));
				if(req.getAttribute("__COLDBREQLOGOBJ") != null)
				{
				}
				if(ZDBGeneralUtil.canUseRedis()){
					String action = req.getParam("ZDBACTION", "");
					RedisStats.storeRequestLogStats((System.currentTimeMillis() - startTime), threadName,
							String.valueOf(zuid), (zdbEx==null ? HttpServletResponse.SC_OK : zdbEx.httpStatusCode), (HttpServletRequest) request, action);
				}
			}		
			// Servlet threads are reused, so these thread locals are removed; otherwise the next
			// request on this thread would see this request's user properties, formatters and
			// stats.
			cleanUp();
			Thread.currentThread().setName(origThreadName);
		}
	}

	/**
	 * OBJID wins over DBID: OBJID=5 gives "_OBJID:5", only DBID=7 gives "_DBID:7" and neither
	 * gives "". A parameter that cannot be read is logged and also gives "".
	 */
	public static String getProperId(ZDBRequest req)
	{	try
	{
		if(req.getOptionalLongParam("OBJID") != null )
		{
			return "_OBJID:"+req.getOptionalLongParam("OBJID");
		}
		else if(req.getOptionalLongParam("DBID") == null)
		{
			return "";
		}
		else
		{
			return "_DBID:"+req.getOptionalLongParam("DBID");
		}
	}
	catch (Exception e) {
		LOGGER.log(Level.SEVERE,"Exception in getting proper id for setting thread name ",e);
		return "";
	}
		
	}

	public static void setThreadName(ZDBRequest req)
	{
		Thread.currentThread().setName(Thread.currentThread().getName()+getProperId(req));
	}
	
	public static void cleanUp() {
		ZDBUserProps.userPropTL.remove();
		ZDBGeneralUtil.DB_DATE_FORMAT.remove();
		ZDBGeneralUtil.DB_DATE_TIME_FORMAT.remove();
		ZDBGeneralUtil.QT_INVOLVED_TABLE_REFRESH_TL.remove();
		ZDBSheetFormat.canUseThreadLocalFormatters.remove();
		ZRStatsUtil.statsTL.remove();
	}
	
	/**
	 * Skipped for the default user id -1; instrumentation errors are logged and never reach the
	 * request.
	 */
	public static void addSASUserIdToInstrumentationRequest(long userid) {
		try {
			if (userid != -1) {
				Request instrumentationRequest = InstrumentManager.getCurrentRequest();
				if (instrumentationRequest != null)
					instrumentationRequest.setUserId(userid);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO,
					"Exception occurred in Request log filter's Instrumentation file while setting userId to Instrumentation request {0}",
					ex);
			LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
		}
	}
	
	public void logRequest(ZDBRequest req, ServletResponse response, ZDBException zdbEx, long startTime,
			long curReqId, String ownerZuId) {
		long curTime = System.currentTimeMillis();
		long timeTaken = (curTime - startTime);

		StringWriter strBuf = new StringWriter(1000);

		// 200 unless an exception was recorded, in which case the exception's own HTTP status is
		// used.
		int statusCode = ((zdbEx == null) ? HttpServletResponse.SC_OK : zdbEx.httpStatusCode);

		String typeString = "USER";

		// This is a prefix test, so any URI starting with /api or /integapi, such as /api/x, is
		// typed API and everything else USER.
		if(req.getRequestURI().startsWith("/api") || req.getRequestURI().startsWith("/integapi")) {
			typeString = "API";
		}
		
		RequestLogUtil.fillRequestLogInfo( strBuf, req, zdbEx, statusCode, timeTaken, curReqId, false, typeString, ownerZuId);
		String reqLogString = strBuf.toString();
		// The line is masked before writing, and the same text goes to both the class logger and
		// the request logger.
		String maskedReqLogString = ZDBGeneralUtil.getMaskedStringForParamMap(reqLogString);
		LOGGER.log(Level.SEVERE, maskedReqLogString);
		REQUESTLOGGER.log(Level.SEVERE, maskedReqLogString);
	}

	/**
	 * Builds 24 columns. Instance id, action, start time, duration and zuId fill columns 1, 3, 5,
	 * 6 and 9, and columns 2, 4, 7, 8 and 10 to 20 stay empty. The thread-local API's master id,
	 * schema name, zuId again and SCHEDULE end the line. Errors are logged, not thrown.
	 */
	public static void logScheduleRequest(long instanceId, String zuId, long startTime, String action) {
		try {
			long timeTaken = System.currentTimeMillis() - startTime;
			StringBuffer sb = new StringBuffer();
			String type = "SCHEDULE";
			// Comma separated request log line; most columns stay empty for scheduled runs
			sb.append(instanceId).append(",");
			sb.append("").append(",");
			sb.append(action).append(",");
			sb.append("").append(",");
			sb.append(startTime).append(",");
			sb.append(timeTaken).append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append(zuId).append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("").append(",");
			sb.append("");
			sb.append(",").append(String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId()));
			sb.append(",").append(APIFactoryProvider.getThreadLocalAPI().getSchemaName());
            sb.append(",").append(zuId);
            sb.append(",").append(type);

			LOGGER.log(Level.SEVERE, sb.toString());
			REQUESTLOGGER.log(Level.SEVERE, sb.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while logging schedule request info ", e);
		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * A request attribute wins; if it is absent or -1, the request's own ZUID is used.
	 */
	public static long getOwnerZuId(ZDBRequest req) throws Exception {
		long zuid=-1;
		if(req.getAttribute("ZDB_OWNER_ZU_ID")!=null)
			zuid=(Long)req.getAttribute("ZDB_OWNER_ZU_ID");
		
		if(zuid== -1) {
			zuid = req.getZUID();
		}
		return zuid;
	}
}
