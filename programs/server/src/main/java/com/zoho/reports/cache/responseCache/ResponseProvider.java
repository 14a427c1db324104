/*
 * A template for producing a JSON response for one view object. Subclasses supply the object id,
 * preProcess, the database fetch, postProcess, headers and content type. process runs preProcess,
 * then a cache lookup; on a miss it fetches from the database and stores the result in the cache.
 * It then runs postProcess, writes to the HTTP response and keeps the JSON in result. On-premise
 * builds also set client details, log timing, size, row and column counts, and, when the
 * app-server cache is enabled, release holding threads.
 */
package com.zoho.reports.cache.responseCache;

import com.adventnet.zoho.db.cache.appserver.AppServerCache;
import com.adventnet.zoho.db.cache.appserver.AppServerCacheUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.util.OnPremiseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.openjdk.jol.info.GraphLayout;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public abstract class ResponseProvider {

	private static final Logger LOGGER = Logger.getLogger(ResponseProvider.class.getName());
	ZDBRequest req; 
	HttpServletResponse response;

	Long objId;
	long cacheGenTime;
	/**
	 * Passed to the cache lookup along with objId and the request; empty unless
	 * setAdditionalParams is called.
	 */
	String additionalParams = "";

	boolean isPregen, isCacheable = true;

	JSONObject result = null;

	ResponseProvider(ZDBRequest req, HttpServletResponse response, boolean isPregen)
	{
		this.req = req;
		this.response = response;
		// Serves as the start time for caching. putResponseInCache stores now minus this value as
		// the generation time, so creating the provider at 1000 ms and storing at 1450 ms records
		// 450 ms.
		cacheGenTime = System.currentTimeMillis();
		this.isPregen = isPregen;
	}

	public abstract void setObjID(Long objID);
	public void setZDBRequest(ZDBRequest req)
	{
		this.req = req;
	}

	public void process() throws Exception
	{
		if(ZDBUtil.IS_ONPREMISE_BUILD){
			OnPremiseUtil.setClientDet(this.req);
			_process();
		}
		else{
			preProcess();
			// Null means either a cache miss or that isCacheable is false.
			JSONObject respObj = getResponseFromCache();
			if(respObj == null)
			{
				respObj = getResponseFromDB();
				// Storing can still be skipped: putResponseInCache checks objId and whether the
				// request is cacheable.
				putResponseInCache(respObj);
			}
			postProcess(respObj);
			writeResponseToHttpResponseObject(respObj);
			// result is set only after writing succeeds. If an exception is thrown, result stays
			// null and a later getResponseJSON runs process again.
			result = respObj;
		}
	}

	private void _process() throws Exception
	{
		// Kept so the finally block can decide what to pass on to holding threads.
		Exception exception = null;
		try
		{
			long startTime = System.currentTimeMillis();
			preProcess();
			JSONObject respObj = getResponseFromCache();
			if(respObj == null)
			{
				respObj = getResponseFromDB();
				putResponseInCache(respObj);
			}
			postProcess(respObj);
			writeResponseToHttpResponseObject(respObj);
			long endTime = System.currentTimeMillis() - startTime;

			int colCount, rowCount;
			try
			{
				// A missing grid_param or dataColOrder throws, which gives -1. The log then shows
				// an empty string instead of a count.
				colCount = respObj.getJSONObject("grid_param").getJSONArray("dataColOrder").length();
			}
			catch (Exception e) {
				colCount = -1;
			}

			try
			{
				rowCount = respObj.getJSONArray("dataText").length();
			}
			catch (Exception e) {
				rowCount = -1;
			}

			// Elapsed milliseconds become seconds, so 1250 ms is logged as 1.25; zero or a
			// negative value is logged as 0.0.
			double timeTakenInSec = 0<endTime?endTime/1000.0:0.0;
			String uniqueId = (String)req.getAttribute("_UNIQUE_ID_");
			String sessionId = (String)req.getAttribute("_SESSION_ID_");
			uniqueId = uniqueId!=null?uniqueId:"";
			sessionId = sessionId!=null?sessionId:"";
			String viewId = objId!=null?objId.toString() : "";
			// GraphLayout (JOL) walks the whole JSON object
			// graph on every request.
			LOGGER.log(Level.INFO, "Overall Time Taken for VIEW ID-{0} to get JSON response is {1}Sec. SizeOfTheJSON={2}, RowCount={3}, ColumnCount={4}, UniqueId={5}, SessionId={6}, User={7}", new Object[]{viewId, timeTakenInSec, FileUtils.byteCountToDisplaySize(GraphLayout.parseInstance(respObj).totalSize()),  rowCount!=-1?rowCount:"", colCount!=-1?colCount:"", uniqueId, sessionId, req.getFullName()});
			// Reached only after the write and the log line both succeed.
			result = respObj;
		}
		catch(Exception e)
		{
			exception = e;
			throw e;
		}
		finally {

			if(AppServerCacheUtil.isAppServerCacheEnabled()) {

				int errCode = -1;
				if(exception != null) {
					// The error code is taken from logging the exception; on success it stays -1.
					errCode = RequestLogUtil.logException(req,exception,false).errCode.errorCode;
				}
				// only these error codes are passed on to the holding threads
				if(errCode == 7602 || errCode == 7603) {
				}
				else {
					// For any other code, holding threads are released with a null exception, as
					// on success.
					exception = null;
				}

				AppServerCache.releaseHoldingThreads(null,req,exception);
			}
		}
	}

	
	public JSONObject getResponseJSON() throws Exception
	{
		// After one successful run, later calls return the same object without processing again.
		if(result == null)
		{
			process();
		}
		return result;
	}

	public void setAdditionalParams(String additionalParams) {
		this.additionalParams = additionalParams;
	}

	public abstract void preProcess() throws Exception;

	public abstract void postProcess(JSONObject respObj) throws Exception;

	public abstract JSONObject getResponseFromDB() throws Exception;

	public JSONObject getResponseFromCache() throws Exception
	{
		if(isCacheable)
		{
			// objId may still be null here when a subclass has not set it.
			return ZDBContentCacheAPI.checkAndGetCachedResponse(objId, req, additionalParams);
		}
		return null;
	}

	public void putResponseInCache(JSONObject respObj) throws Exception
	{
		// Skips storing when objId is null or not positive, for example 0 or -5.
		if(objId != null && objId > 0 && ZDBContentCacheAPI.iscacheableReq(req))
		{
			ZDBContentCacheAPI.putResponseInCache(req, objId, (String)req.getAttribute("CACHEKEY"), cacheGenTime, (System.currentTimeMillis()-cacheGenTime), respObj);
		}
	}

	public abstract void setHeaders();

	public abstract void setJsonContentType();

	public void writeResponseToHttpResponseObject(JSONObject respObj) throws Exception
	{
		// Neither headers nor a body are written when isPregen is true or there is no response
		// object.
		if(!isPregen && response != null)
		{
			setHeaders();
			setJsonContentType();
			ZDBContentCacheAPI.writeResponse(req, response, respObj);
		}
	}
}
