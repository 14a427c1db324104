package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Helpers for import size limits, counting streams, sample file retrieval, URL redirects,
 * and import property, schedule and audit lookups.
 */
public class ZDBImportUtil implements SQLQueryColConstants, ZDBCommonErrorCodes, ZDBImportErrorCodes, ZDBIntegErrorCodes, ZDBIntegConstants {

	private static Logger logger = Logger.getLogger(ZDBImportUtil.class.getName());

	private static boolean canSkipWrapperForURL(String url) {
		String interalURLs = ZDBGlobalSettings.get("import.privateipcheck.skipped.urls", "");
		String[] excludedInternalURLs = interalURLs.split(",");
		if(url != null && interalURLs != null) {
			for(int i=0;i<excludedInternalURLs.length;i++) {
				if(excludedInternalURLs[i] != null && excludedInternalURLs[i].length() >0 ) {
					if(url.startsWith(excludedInternalURLs[i])) {
						String toLog = "Internal URL starts with: "+excludedInternalURLs[i];
						logger.log(Level.INFO,toLog);
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void checkIfValidFileName(String fileName)
	{
		if(((fileName.indexOf("/") != -1) || (fileName.indexOf("\\") != -1)))
		{
			throw new RuntimeException("REUPLOADFILE");
		}
	}
	
	/**
	 * A ZDBException for an oversized file is rethrown. Any other failure, such as a malformed
	 * Content-Length, records an unknown size of -1 and only updates the progress message.
	 */
	private static void checkAndThrowContentSizeException(URLConnection conn,ZDBRequest request) throws ZDBException {
		try {
			List values = (List)conn.getHeaderFields().get("Content-Length");
			if (values != null && !values.isEmpty())	{
				String sLength = (String)values.get(0);
				if (sLength != null)
				{
					long size = Long.parseLong(sLength);
					long maxSize = getImpFileSizeForUser(request.getZUID());
					if (size > maxSize)
					{
						// Integer division truncates, so a 10485760 byte limit shows as 10 MB and
						// a limit under 1 MB shows as 0.
						long sizeMB =maxSize /(1024*1024);
						throw new ZDBException(FILE_EXCEEDS_SIZE_WEB,new Object[]{request.getDomainMap().getSupportMailId(request), sizeMB},null,null,null);
					}
					// Later counting streams read this attribute as the expected total size.
					request.setAttribute("TotalDataSize", size);
				}
			}
			else
			{
				// A missing Content-Length header marks the size as unknown (-1).
				request.setAttribute("TotalDataSize", -1L);
			}
		} catch (ZDBException ze) {
			throw ze;
		}
		catch (Exception e) {
			request.setAttribute("TotalDataSize", -1L);
			ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.GettingData"));
		}
	}

	/**
	 * The progress-display stream takes priority. Otherwise only web feed imports can get a
	 * time-limited stream. Any failure falls back to the stream passed in.
	 */
	public static InputStream checkAndGetCountingStream(InputStream is, ZDBRequest request) throws Exception {
		try {
			long size = (request.getAttribute("TotalDataSize") != null) ? (Long)request.getAttribute("TotalDataSize") : -1L;
			boolean ShowImpProgress = (request.getAttribute("ShowImpProgress") != null) ? (Boolean)request.getAttribute("ShowImpProgress") : false;
			if (ShowImpProgress)
			{
				return new ZRImportCountingInputStream(is, request, size);
			}

			if(request.getAttribute("ZR_IS_WEB_FEED_IMPORT") == null) {
				return is;
			}

			long totalTimeOut;
			if(request.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null) {
				try {
					Long zuid = (Long)request.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
					totalTimeOut=Long.parseLong(ZDBUserProps.getUserProp("web.import.total.time", request, ZDBGlobalSettings.get("web.import.total.time","0"), zuid));
				}
				catch(ClassCastException e) {
					totalTimeOut=Long.parseLong(ZDBUserProps.getUserProp("web.import.total.time", request, ZDBGlobalSettings.get("web.import.total.time","0")));
				}
			}
			else {
				totalTimeOut=Long.parseLong(ZDBUserProps.getUserProp("web.import.total.time", request, ZDBGlobalSettings.get("web.import.total.time","0")));
			}

			// A limit of zero or less, including the default "0", means no time limit, so the
			// stream is returned unwrapped.
			if(totalTimeOut <= 0) {
				return is;
			}
			logger.log(Level.INFO, "Getting counting stream, Allowed Time For Import: "+totalTimeOut);
			return new ZRImportCountingInputStream(is, request, size, totalTimeOut);
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return is;
	}

	private static OutputStream getCountingOutputStream(ByteArrayOutputStream ftpFileStream, ZDBRequest request)
	{
		try {
			// Unboxing throws when TotalDataSize was never set. The catch below then returns the
			// plain stream, so that attribute must be set before progress counting works.
			long size = (Long)request.getAttribute("TotalDataSize");
			boolean ShowImpProgress = (request.getAttribute("ShowImpProgress") != null) ? (Boolean)request.getAttribute("ShowImpProgress") : false;
			if (!ShowImpProgress)
			{
				return ftpFileStream;
			}
			return new ZRImportCountingOutputStream(ftpFileStream, request, size);
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return ftpFileStream;
	}

	private static boolean checkIfFileUploadDemo(HttpServletRequest request)
	{
		String demoFileName = getDemoFileName(request);
		// Only the parameter values "1" and "2" count as a demo upload.
		return ("1".equals(demoFileName) || "2".equals(demoFileName));
	}


	private static String getDemoFileName(HttpServletRequest request)
	{
		return request.getParameter("FileUploadDemo");
	}

	private static InputStream getSampleFileStream(HttpServletRequest request) throws Exception
	{
		InputStream is = null;
		URLConnection connection = null;
		try {
			connection = new URL(getSampleFileURL(request)).openConnection();
			((HttpURLConnection)connection).getResponseCode();
			is = connection.getInputStream();
		}
		catch(Exception e) {
			throw e;
		}
		return is;
	}

	public static String getSampleFileURL(HttpServletRequest request)
	{
		String url = getSampleFileURL(getDemoFileName(request));
		return url;
	}

	public static String getSampleFileURL(String sourceid)
	{
		if("1".equals(sourceid)) {
			return ZDBGlobalSettings.get("zr.import.file.sample1.url", "https://cdn.example/db/samples/m4/StoreSales.csv");
		}
		return ZDBGlobalSettings.get("zr.import.file.sample2.url", "https://cdn.example/db/samples/Olympics_2016.html");
	}

	/**
	 * Resolves a relative Location header against the original URL.
	 * @param locationResponseHeader Location: "redirect url" can be an absolute url or relative url
	 * @param originalUrl
	 * @return absolute redirect url
	 * @throws Exception if the locationResponseHeader is an invalid url
	 */
	public static String getRedirectURL(String locationResponseHeader, String originalUrl) throws Exception
	{
		if(locationResponseHeader != null && !locationResponseHeader.startsWith("http://") && !locationResponseHeader.startsWith("https://")) {
			URI uri = new URI(originalUrl);
			return uri.resolve(locationResponseHeader).toString();
		}
		return locationResponseHeader;
	}

	public static Object[] getImportProps(Long objId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetImportProps", new Object[][] {{"OBJID",objId}});
		Object[] impProps = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
		// These indexes depend on the column order of the ZDBGetImportProps query. The values are
		// decrypted in place in the returned row.
		if(impProps != null){
			impProps[3]= EARUtil.decrypt(impProps[3]);
			impProps[30]= EARUtil.decrypt(impProps[30]);
			impProps[31]= EARUtil.decrypt(impProps[31]);
			impProps[32]= EARUtil.decrypt(impProps[32]);
			impProps[36]= EARUtil.decrypt(impProps[36]);
			impProps[37]= EARUtil.decrypt(impProps[37]);
		}
		return impProps;
	}

	public static Object[] getAdminImportProps(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetAdminImportProps", new Object[][] {{"OBJID",objId}});
		Object[] props = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
		if(props!=null){
			if(props[3]!=null)
			{
				props[3] = props[3].toString();
			}
			if(props[11]!=null)
			{
				props[11]=props[11].toString();
			}
			if(props[32]!=null){
				props[32] = props[32].toString();
			}
		}
		return props;
	}

	public static ArrayList<Object[]> getAdminImportAudit(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllImportAudit", new Object[][] {{"OBJID",objId}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
		return list;

	}

	public static ArrayList<Object[]> getAdminConnTables(Long connId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetConnTables", new Object[][] {{"CONNECTIONID",connId}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(connId));
		// The first column must be non-null, since it is converted to a String in place.
		for(Object[] j:list){
			j[0] = j[0].toString();
		}
		return list;
	}

	public static Object[] getLocalInfo(Long objId, ZDBRequest req) throws Exception {
		Object[] props = new Object[2];
		Object[] lastImportedDet = ZDBImportSchedule.getLastImportReport(objId);
		String lastImpTime = I18NAPI.getValForRequest(req,"zrpt.importutil.sch.notknown");

		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a z");
		long successRows = 0L;
		long totRows = 0L;
		long importedWithError = 0L;
		long importfailed = 0L;
		if(lastImportedDet != null)
		{
			// Column 1 is read as epoch milliseconds, giving output such as "March 05, 2021
			// 02:30:00 PM IST".
			lastImpTime = formatter.format(new Date((Long)lastImportedDet[1]));
			successRows = Long.parseLong(lastImportedDet[5].toString());
			totRows = Long.parseLong(lastImportedDet[4].toString());
			importedWithError = Long.parseLong(lastImportedDet[6].toString());
			importfailed = Long.parseLong(lastImportedDet[7].toString());
		}
		int tempModStatus = 1;
		String tempStatusStr = "";
		if(lastImportedDet==null){
			tempStatusStr = "zrpt.importutil.sch.notapplicable";
			props[1]=I18NAPI.g(req,tempStatusStr);
			tempModStatus = 0;
		}
		else if(successRows==totRows&&(lastImportedDet[8]==null || lastImportedDet[8].equals(""))){
			tempStatusStr = "zrpt.conn.js.modstatus.success";
			tempModStatus = 1;
		}
		else if(successRows < totRows && successRows>= 0 || importedWithError > 0 || importfailed > 0){
			tempStatusStr = "zrpt.conn.js.modstatus.partialsuccess";
			tempModStatus = 2;
		}
		else{
			tempStatusStr = "zrpt.conn.js.modstatus.failed";
			tempModStatus = 3;
		}
		props[1]=I18NAPI.g(req,tempStatusStr);
		props[0] = lastImpTime;
		return props;
	}
	public static Object[] getConnInfo(Long objId, ZDBRequest req) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetConnInfo", new Object[][] {{"OBJID",objId}});
		Object[] props = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
		String var = "CLOUDDB_IMP_SCHEDULE_DETAILS";
		// The first column is used as the schedule key before it is replaced by its String form.
		// It must be non-null and parse as a long.
		Object[] temp = getScheduleInfo(var, props[0].toString(),req);
		props[0] = props[0].toString();

		// The three schedule fields are appended at the end. For example, a 10-column row grows to
		// 13, with the new values at indexes 10, 11 and 12.
		props = Arrays.copyOf(props,props.length+3);
		int n = props.length;
		props[n-3] = temp[0];
		props[n-2] = temp[1];
		props[n-1] = temp[2];
		return props;
	}
	public static Object[] getWorkbookInfo(Long wId) throws Exception{
		Object[] temp = new Object[2];
		String sql = SQLQueryAPI.getSQLString("ZRMultiTableGetSyncNowCount",new Object[][] {{"WORKBOOKID",wId}});
		temp[0] = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(wId));
		sql = SQLQueryAPI.getSQLString("ZRMultiTableGetSyncStatus",new Object[][] {{"WORKBOOKID",wId}});
		temp[1] = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(wId));
		return temp;
	}
	public static Object[] getScheduleInfo(String var, String val, ZDBRequest req) throws Exception {
		Object[] t = new Object[3];
		String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime(var,val,req);
		// The scheduler's "Not Applicable" is shortened to "NA". The check below relies on that
		// exact value.
		if(nextSchTime.equals("Not Applicable")){
			nextSchTime = "NA";
		}
		Object[] schdet = ZDBImportSchedule.getScheduleType(Long.parseLong(val),var);
		String schType = null;
		String scheduleTimeZone = null;
		long zuId = req.getZUID();
		if(schdet != null)
		{
			scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(Long.parseLong(val),var);
			// When no time zone is stored for the schedule, the owner's time zone is used for the
			// display name.
			if(scheduleTimeZone==null){
				scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId,req,true));
			}
			TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
			String displayTimeZone = sch_tz.getDisplayName(false,TimeZone.SHORT);
			schType = ZDBImportSchedule.getSchedulerName(schdet,req,displayTimeZone);
		}
		else{
			scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId,req,true));
			schType = I18NAPI.getValForRequest(req,"zrpt.common.pricing.backup.js.not_sch");
		}
		t[0] = nextSchTime;
		t[1] = schType;
		if(nextSchTime.equals("NA")){
			// With no next run, the ID slot holds the literal string "null", not a null reference.
			t[2] = "null";
		}
		else{
			t[2] = ZDBImportSchedule.getScheduleID(Long.parseLong(val),var).toString();
		}
		return t;

	}

	public static void isScheduleAllowedForImport(String schedulerName, Long dbId, ZDBRequest req) throws Exception {
		// The "none" schedule needs no payment check.
		if(!"none".equals(schedulerName))
		{
			// With no database ID or the value -10, the current user's plan is checked, treating
			// that user as owner.
			if(dbId ==null || dbId.longValue() == -10L)
			{
				ZDBPaymentAPI.isScheduledImportAllowed(true, req, ZDBSecurityAPI.getZUID(), true);
			}
			else
			{
				Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
				boolean isDBOwner = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);		
				ZDBPaymentAPI.isScheduledImportAllowed(true,req,zuId,isDBOwner);
			}
		}
	}
	public static ArrayList<Object[]> getURLImportParamsList(Long objId) throws Exception{
		String sql= SQLQueryAPI.getSQLString("ZDBGetURLProps",new Object[][]{{"OBJID",objId}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
		// An empty result is returned as it is. Otherwise column 1 of each row is decrypted in
		// place.
		if(list.isEmpty())
		{
			return list;
		}
		ArrayList<Object[]> urlparams=new ArrayList<Object[]>();
		for(Object[] obj:list){
			obj[1] = EARUtil.decrypt(obj[1]);
			urlparams.add(obj);
		}
		return urlparams;
	}
	public static Object[] getImportPropsForSchImport(Long objId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRSelectPropsForSchImp" , new Object[][] { {"OBJID",objId} });
		Object[] impProps = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(objId));
		return impProps;
	}
}
