/*
 * A servlet that runs troubleshooting tasks chosen by the "task" request parameter. POST serves
 * query-tool output, support mail and auth-token creation. GET builds support archives, either
 * inline or in the background with a progress tracker that the start, progress and reset tasks
 * share. GET also downloads archives from the support folder, writes heap dumps, and returns JVM,
 * server, PostgreSQL and cache details. Most branches reply with a text/json body, and an unknown
 * task ends in a ServletException.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.supportInfo.ChildServerSupportInfo;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.tools.DBQuery.QuerytoolUtility;
import com.adventnet.zoho.db.onpremise.tools.HeapDump.HeapDumper;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.serveroutparser.ServerOutParser;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportFileProgressTracker;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportInfoTool;
import com.adventnet.zoho.db.onpremise.tools.sif.util.ZAOPArchiveCreator;
import com.adventnet.zoho.db.qa.TestErrorCodes;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ZROPTroubleShoot extends HttpServlet implements ZROPConstants 
{
	private static Logger logger = Logger.getLogger(ZROPTroubleShoot.class.getName());

	/**
	 * Set once in the static block to a "support" folder beside the parent of the working
	 * directory; for example, user.dir /opt/app/bin gives /opt/app/support.
	 */
	private static String supportFolder="";

	/**
	 * Shared by all requests, this pool only runs background archive builds; the tracker's
	 * tryStartGeneration check, not the pool size, decides whether a new build is admitted.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(2);
	
	static 
	{
		supportFolder = new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath() + File.separator + "support";
	}
	
	protected void doPost(HttpServletRequest req,HttpServletResponse response)throws ServletException, IOException 
	{
		ZDBRequest request = new ZDBRequestHttpImpl(req);
		String task = req.getParameter("task");
		// A missing task becomes empty, which matches no branch and so reaches the
		// ServletException. POST does not trim the value, while GET does.
		task = task==null?"":task;
		// querytool and authToken ignore case, but contactsupport must match exactly.
		if(task.equalsIgnoreCase("querytool"))
		{
			QuerytoolUtility.writeQueryOutput(req,response);
		}
		else if(task.equals("contactsupport"))
		{
				JsonObject json = ZROPSupportUtil.sendSupportMail(req);
				response.setContentType("text/json");
				response.getWriter().print(json.toString());
		}
		else if(task.equalsIgnoreCase("authToken")) 
		{
			response.setContentType("text/json");
			String password = req.getParameter("password");
			try 
			{
				JSONObject result = ZROPSupportUtil.createAuthToken(request, password);
				response.getWriter().print(result.toString());				
			}
			catch (ZDBException e) 
			{
				JsonObject json = new JsonObject();
				// The status code depends on the cause: 409 when the token limit is reached, 400
				// for other ZDBExceptions. Only this path puts the numeric errorCode in the body.
				if(e.errCode == TestErrorCodes.MAX_AUTH_TOKEN_REACHED)
				{
					logger.log(Level.SEVERE, "Maximum allowed authentication token exceeded", e);
					response.setStatus(409);
				}
				else 
				{
					logger.log(Level.SEVERE, "Error while generating auth token", e);
					response.setStatus(400);
				}
				json.addProperty("status", "error");
				json.addProperty("message", e.getMessage());
				json.addProperty("errorCode", e.errorNumCode);
				response.getWriter().print(json.toString());
			}
			catch (Exception e) 
			{
				// Other failures are logged and answered with 500 and a JSON error body.
				logger.log(Level.SEVERE, "Error while generating auth token", e);
				response.setStatus(500);
				JsonObject json = new JsonObject();
				json.addProperty("status", "error");
				json.addProperty("message", e.getMessage());
				response.getWriter().print(json.toString());
			}
		}
		else
		{
			throw new ServletException("POST is not supported for this operation");
		}
	}
	
	@Override
	protected void doGet( HttpServletRequest req,HttpServletResponse response ) throws ServletException, IOException 
	{
		String task = req.getParameter("task");
		// The value is trimmed and then compared ignoring case, so " ZIPIT " selects the zipit
		// branch.
		task = task==null?"":task.trim();
		JsonObject json = new JsonObject();
		ZDBRequest request = new ZDBRequestHttpImpl(req);
		// Used for the localised error and success messages in the zipit, getFile and heapdump
		// branches.
		I18NMap i18n = I18NAPI.get(request);
		if(task.equalsIgnoreCase("zipitStart"))
		{
			SupportFileProgressTracker tracker = SupportFileProgressTracker.getInstance();
			// When a build is refused, the reply carries ALREADY_IN_PROGRESS with the default HTTP
			// status and returns without submitting any work.
			if(!tracker.tryStartGeneration())
			{
				json.addProperty("status", "error");
				json.addProperty("errorCode", "ALREADY_IN_PROGRESS");
				json.addProperty("message", "Another support file generation is already in progress");
				response.setContentType("text/json");
				response.getWriter().print(json.toString());
				return;
			}
			// The reply is sent at once without waiting. The pool thread gathers child-server
			// info, parses the server output, builds the archive and records the outcome on the
			// tracker.
			EXECUTOR_SERVICE.submit(() -> {
				try
				{
					ChildServerSupportInfo.getAllChildServersSupportInfo();
					ServerOutParser.startParsing(null);
					String archiveName = SupportInfoTool.zipItNow(null, true);
					if(archiveName != null)
					{
						// Only the file name is stored, so a client can pass it straight to the
						// getFile task.
						tracker.markCompleted(new File(archiveName).getName());
					}
					else
					{
						// A null archive name counts as failure just like an exception, so the
						// tracker always ends in either completed or error.
						tracker.markError("Archive creation failed");
					}
				}
				catch(Exception e1)
				{
					logger.log(Level.SEVERE, "Error while generating zip file", e1);
					tracker.markError(e1.getMessage());
				}});
			
			json.addProperty("status", "success");
			json.addProperty("message", "Generation started");
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		}
		else if(task.equalsIgnoreCase("zipitProgress"))
		{
			SupportFileProgressTracker tracker = SupportFileProgressTracker.getInstance();
			SupportFileProgressTracker.ProgressInfo progress = tracker.getProgress();
			// A null progress means no build has been recorded, and the reply reports "none"
			// instead of empty fields.
			if(progress == null)
			{
				json.addProperty("status", "success");
				json.addProperty("progressStatus", "none");
			}
			else
			{
				json.addProperty("status", "success");
				json.addProperty("progressStatus", progress.getStatus());
				json.addProperty("percentage", progress.getPercentage());
				json.addProperty("lastUpdateTime", progress.getLastUpdateTime());
				json.addProperty("result", progress.getResult());
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		}
		else if(task.equalsIgnoreCase("zipitReset"))
		{
			SupportFileProgressTracker tracker = SupportFileProgressTracker.getInstance();
			// Called without checking whether a background build is still running.
			tracker.forceReset();
			json.addProperty("status", "success");
			json.addProperty("message", "State reset");
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		}
		else if(task.equalsIgnoreCase("zipit"))
		{
			// This variant blocks the request until the archive is built. It uses the no-argument
			// zipItNow, while the background path calls zipItNow(null, true).
			try
			{
				ChildServerSupportInfo.getAllChildServersSupportInfo();
				ServerOutParser.startParsing(null);
				String archiveName = SupportInfoTool.zipItNow();
				if(archiveName!=null)
				{
					json.addProperty("status", "success");
					json.addProperty("message", new File(archiveName).getName());
				}
				else 
				{
					json.addProperty("status", "error");
					json.addProperty("message", i18n.g("zrop.sif.archive.error"));
				}
			} 
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Error while generating zip file", e);
				json.addProperty("status", "error");
				json.addProperty("message", i18n.g("zrop.sif.archive.error"));
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		}
		else if(task.equalsIgnoreCase("getFile"))
		{
			String fname=req.getParameter("fname").trim();
			// Only the last name element is kept, so "a/b/x.zip" becomes "x.zip" and is looked up
			// directly in supportFolder.
			String fileName = new File(fname).getName();
			File f = new File(supportFolder, fileName);
			if(f.exists())
			{
				json.addProperty("status", "success");
				json.addProperty("message", i18n.g("zrop.download.success"));
				// The JSON result goes in a header because the body carries the raw file bytes.
				response.setHeader("responseResultJson", json.toString());
				response.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
				response.setHeader("Set-Cookie", "fileDownload=true; path=/");
				response.setHeader("Content-type", "application/octet-stream");
				InputStream is = new FileInputStream(f);
				// The finally block closes the input stream even when the copy to the response
				// fails.
				try
				{
			        IOUtils.copy(is,response.getOutputStream());
					response.getOutputStream().close();
				}
				finally
				{
					is.close();
				}
			}
			else 
			{
				// A missing file gets no body at all; the client sees the error only through the
				// responseResultJson header set below, which includes the canonical path.
				json.addProperty("status", "error");
				json.addProperty("message", i18n.f("zrop.sif.accessDenied", new Object[]{f.getCanonicalPath()}));
			}
			response.setHeader("responseResultJson", json.toString());
		}
		else if(task.equalsIgnoreCase("heapdump"))
		{
			try
			{
				SimpleDateFormat dt=new SimpleDateFormat("yyyy-MM-dd_hh_mm_ss");	
				// The hprof and zip names share one timestamp, so each zip pairs with the dump it
				// holds.
				String timeOfCreation = dt.format(new Date());
				// Working directory plus "..", so "support" here is the same folder that
				// supportFolder points to.
				String reportsHome = System.getProperty("user.dir")+File.separator+".."+File.separator;
				String productName = ZROPSupportUtil.getProductInfo().getProperty("PRODUCT_NAME").replace(" ", "_");
				// OEM builds take the product name from the domain API and fall back to
				// "Heap_Dump" if that call throws.
				if(ZDBUtil.IS_OP_OEM)
				{
					try
					{
						productName = ZADomainAPI.getProductName().replace(" ", "_");
					}
					catch(Exception e)
					{
						productName = "Heap_Dump";
					}
				}
				
				// Spaces in the product name were already replaced, so a name "My App" gives
				// My_App_<timestamp>_HeapDump.hprof.
				String filePath = reportsHome + "support"+File.separator+productName+"_"+timeOfCreation+"_HeapDump.hprof";
				HeapDumper.dumpHeap(filePath, false);
				String zipPath = reportsHome + "support"+File.separator+productName+"_"+timeOfCreation+"_HeapDump.zip";
				ZAOPArchiveCreator z = new ZAOPArchiveCreator(filePath,zipPath);
				try
				{
					z.zip();
				}
				finally
				{
					z.closeAll();
				}
				// The raw dump is deleted only after zipping returns. If zip throws, the hprof
				// stays and the reply reports an error.
				Files.delete(Paths.get(filePath));
				json.addProperty("status", "success");
				// The full zip path, not just the name, is returned, URL-encoded as UTF-8.
				json.addProperty("message", URLEncoder.encode(zipPath, "UTF-8"));
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				logger.log(Level.SEVERE, "Error while generating Heap Dump file", e);
				json.addProperty("status", "error");
				json.addProperty("message", i18n.g("zrop.heapdump.archive.error"));
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		}
		else if(task.equalsIgnoreCase("getjvm"))
		{
			response.setContentType("text/json");
			json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getJVMDetails());
			response.getWriter().print(json.toString());
		}
		else if(task.equalsIgnoreCase("getser"))
		{
			response.setContentType("text/json");
			ZDBRequest zdbrequest = new ZDBRequestHttpImpl(req);
			try
			{
				// If gathering server details throws, json stays as the empty object created above
				// and "{}" is sent.
				json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getServerDetails(false, zdbrequest));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			response.getWriter().print(json.toString());	
		}
		else if(task.equalsIgnoreCase("pgdbsizes"))
		{
			response.setContentType("text/json");
			json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getPgsqlDBSizes());
			response.getWriter().print(json.toString());	
		}
		else if(task.equalsIgnoreCase("pglargesttables"))
		{
			response.setContentType("text/json");
			// Returns the five largest tables of the named database as a JSON array rather than an
			// object.
			JsonArray array = ZROPSupportUtil.getLargestTables("zreportsdb", 5);
			response.getWriter().print(array.toString());	
		}
		else if(task.equalsIgnoreCase("pgstats"))
		{
			response.setContentType("text/json");
			JsonArray array = ZROPSupportUtil.getPgsqlStats();
			response.getWriter().print(array.toString());	
		}
		else if(task.equalsIgnoreCase("datacachestats"))
		{
			response.setContentType("text/json");
			JsonArray array = ZROPSupportUtil.getContentCacheDetails();
			response.getWriter().print(array.toString());
		}
		else
		{
			// GET also rejects any task it does not recognise, including the POST-only ones.
			throw new ServletException("GET is not supported for this operation");
		}
	}
}
