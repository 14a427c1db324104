/*
 * Writes one INFO line per query or request with its timing, client details and a fixed snapshot
 * of the host machine. The snapshot is gathered once into a static map when the class loads and is
 * appended to every line. The first time a line is printed for a request, setClientDet attaches
 * the client details to it as attributes, so later lines for that request reuse its unique id,
 * session and browser. The shorter printLog overloads read or receive the view id, query type and
 * time, then delegate to the eight-argument one. That overload normalises nulls and catches any
 * exception from its logging work.
 */
package com.zoho.reports.util;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.bi.serverframework.db.Adapter;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class OnPremiseUtil
	{
	private static final Logger LOGGER = Logger.getLogger(OnPremiseUtil.class.getName());
	/**
	 * Filled only by loadMachineConfig from the static block, and read only when formatted into
	 * log lines.
	 */
	private static final HashMap<String,Object> MACHINE_CONFIG = new  HashMap<>();
	
	static
		{
		loadMachineConfig();
		}
	public static void setClientDet(ZDBRequest req)
		{
		String uniqueId = UUID.randomUUID().toString();
		String sessionId = "";
		String agent = "";
		// The request may be the HTTP implementation itself or a grid request wrapping one. A
		// ClassCastException from any cast in the first attempt, including the
		// SecurityRequestWrapper cast, moves on to the grid shape. When neither shape fits,
		// session and browser stay empty.
		try
			{
			ZDBRequestHttpImpl zdbReqHttpImpl = (ZDBRequestHttpImpl)req;
			sessionId = (zdbReqHttpImpl).request.getSession().getId();
			agent = ((SecurityRequestWrapper)(zdbReqHttpImpl).request).getUserAgent().getBrowserName();
			}
		catch (ClassCastException e)
			{
			try
				{
				ZDBRequestHttpImpl zdbReqHttpImpl = (ZDBRequestHttpImpl)((ZDBGridRequest)req).request;
				sessionId = (zdbReqHttpImpl).request.getSession().getId();
				agent = ((SecurityRequestWrapper)(zdbReqHttpImpl).request).getUserAgent().getBrowserName();
				}
			catch (ClassCastException ec)
				{
				//NOP
				}
			}
		// All three attributes are set even when the casts failed, so printLog can call toString
		// on them without null checks.
		req.setAttribute("_UNIQUE_ID_", uniqueId);
		req.setAttribute("_SESSION_ID_", sessionId);
		req.setAttribute("_BROWSER_", agent);
		}
	
	private static void loadMachineConfig()
		{
		MACHINE_CONFIG.put("OsType", System.getProperty("os.name"));
		try
			{
			MACHINE_CONFIG.put("HostName", InetAddress.getLocalHost().getHostName());
			}
		catch (UnknownHostException e)
			{
			MACHINE_CONFIG.put("HostName", "");
			}
		String cacheMode = ZDBGeneralUtil.getPropFromConfiguration("zdb.cache.mode");
		// A setting of 1 gives ON and 0 gives OFF. A missing setting or any other value gives an
		// empty string.
		if ((cacheMode != null) && (cacheMode.equals("1")))
			{
			MACHINE_CONFIG.put("CacheMode", "ON");
			}
		else
			{
			if ((cacheMode != null) && (cacheMode.equals("0")))
				{
				MACHINE_CONFIG.put("CacheMode", "OFF");
				}
			else
				{
				MACHINE_CONFIG.put("CacheMode", "");
				}
			}
		// This cast needs the JVM's com.sun.management implementation of the bean in order to read
		// total physical memory.
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long ramSize = os.getTotalPhysicalMemorySize();
		// byteCountToDisplaySize rounds down to a whole unit, so 17179869184 bytes shows as 16 GB.
		MACHINE_CONFIG.put("RamSize", FileUtils.byteCountToDisplaySize(ramSize));
		long totalSize = 0;
		File[] drives = File.listRoots(); 
		if(drives != null && drives.length > 0) 
			{
			for(File root : drives)
				{
				// Sums the total space of every file-system root. With no roots the size shows as
				// 0 bytes.
				totalSize += root.getTotalSpace();
				}
			}
		MACHINE_CONFIG.put("HardDiskSize", FileUtils.byteCountToDisplaySize(totalSize));
		}
	
	public static void printLog(Logger logger, ZDBRequest request, Adapter adapter, String query, String dbType)
		{
		String queryType = null;
		String objId = null;
		long timeTaken = 0L;
		if (request != null)
			{
			objId = request.getParam("OBJID", "");
			// Missing attributes default to 0 ms and SELECT. _TIME_TAKEN_ must hold text that
			// parses as a long, because this parse runs outside the later catch.
			timeTaken = (request.getAttribute("_TIME_TAKEN_") != null) ? Long.parseLong(request.getAttribute("_TIME_TAKEN_").toString()) : 0L;
			queryType = (request.getAttribute("_QUERY_TYPE_") != null) ? request.getAttribute("_QUERY_TYPE_").toString() : "SELECT";
			}
		// With a null request every value stays null, and the full overload turns them into empty
		// strings and zero time, so the query type logs as empty rather than SELECT.
		printLog(logger, request, adapter, query, dbType, queryType, objId, timeTaken);
		}
	
	/**
	 * The timing line for a request served without a query of its own (e.g. by the duplicate request
	 * handler): the message stands in the query's place and the lock type in the database's. A debug
	 * line (debugOnly) is printed only while debug printing is on.
	 */
	public static void printLog(ZDBRequest request, String message, String lockType, String queryType, String objId, long timeTaken, boolean debugOnly)
		{
		if (!debugOnly || isDebugPrintEnabled())
			{
			printLog(LOGGER, request, null, message, lockType, queryType, objId, timeTaken);
			}
		}
	
	/**
	 * Whether the debug timing lines are printed, and the log parsed for them (zrop.debug.print.enabled).
	 */
	public static boolean isDebugPrintEnabled()
		{
		return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.debug.print.enabled", "false"));
		}
	
	public static void printLog(Logger logger, ZDBRequest request, Adapter adapter, String query, String dbType, String queryType, String objId, long timeTaken)
		{
		objId = (objId != null) ? objId : "";
		queryType = (queryType != null) ? queryType : "";
		query = (query != null) ? query : "";
		dbType = (dbType != null) ? dbType : "";
		String sessionId = "";
		String agent = "";
		String userName = "";
		String uniqueId = null;
		// timeTaken is in milliseconds: 2500 gives 2.5, and zero or negative values give 0.0.
		double timeTakenInSeconds = (0L < timeTaken) ? timeTaken/1000.0 : 0.0;
		double actualTimeTakenInSec = 0.0;
		try
			{
			if (request != null)
				{
				if (request.getAttribute("_UNIQUE_ID_") == null)
					{
					setClientDet(request);
					}
				uniqueId = request.getAttribute("_UNIQUE_ID_").toString(); 
				sessionId = (request.getAttribute("_SESSION_ID_")).toString();
				agent = (request.getAttribute("_BROWSER_")).toString();
				userName = request.getFullName();
				}
			if (adapter != null)
				{
				// For RptSQLAdapter this is the value set through setActualTimeTaken. DummyAdapter
				// always reports 0.
				actualTimeTakenInSec = adapter.getActualTimeTaken();
				}
			// Without a request, each line gets its own random id, so such lines cannot be matched
			// to one another.
			if (uniqueId == null)
				{
				uniqueId = UUID.randomUUID().toString();
				}
			// The arguments fill placeholders {0} to {10} in order: view id, query type, database
			// type, seconds, user, browser, session, unique id, adapter time, query text and
			// machine snapshot.
			logger.log(Level.INFO,"Time taken for VIEW ID-{0} to get {1} query result from {2} is {3}Sec. user={4}, browser={5}, SessionId={6}, UniqueId={7}, ActualTime={8}Sec, query={9}, CONFIGURATION_INFO{10}", new Object[] {objId, queryType, dbType, timeTakenInSeconds, userName, agent, sessionId, uniqueId, actualTimeTakenInSec, query, MACHINE_CONFIG.toString()});
			} 
		catch (Exception e)
			{
			// The failure is logged and swallowed, so a problem in printing does not propagate to
			// the caller being timed.
			LOGGER.log(Level.INFO, "Exception occurred while printing log for ServerOutParser");
			LOGGER.log(Level.INFO, "{0}", e.getStackTrace());
			}
		}
	}
