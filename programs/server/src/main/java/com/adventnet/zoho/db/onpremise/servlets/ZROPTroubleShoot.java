/*
 * Serves support and troubleshooting tasks to an admin UI, chosen by the "task" request parameter:
 * POST runs the query tool, sends a support mail or issues an auth token, while GET builds support
 * archives and heap dumps, streams finished files and returns JVM, server, PostgreSQL and cache
 * details as JSON. Support archives can be built synchronously ("zipit") or on a background pool
 * that a shared progress tracker reports on through zipitStart, zipitProgress and zipitReset. The
 * getFile task then streams a file from the shared support folder, with a semaphore capping
 * parallel downloads. Any task not matched ends in a ServletException.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet for troubleshooting and support tasks.
 */ 
public class ZROPTroubleShoot extends HttpServlet implements ZROPConstants {

	private static Logger logger = Logger.getLogger(ZROPTroubleShoot.class.getName());

	/**
	 * Absolute path of the support folder, set once in the static block; getFile only serves files
	 * from here.
	 */
	private static String supportFolder = "";
	/**
	 * Two worker threads run background archive builds, but the tracker gate in zipitStart lets
	 * only one build start at a time.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(2);
	/**
	 * Shared by all requests; getFile takes a permit with tryAcquire and refuses rather than waits
	 * when none is free.
	 */
	private static final Semaphore DOWNLOAD_SEMAPHORE = new Semaphore(3); // Limit to 3 concurrent downloads
	private static final int DOWNLOAD_BUFFER_SIZE = 65536; // 64 KB buffer

	static
	{
		// The folder is a sibling of the working directory: with user.dir "/opt/app/bin" this
		// yields "/opt/app/support".
		supportFolder = new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath() + File.separator +"support";
	}

	/**
	 * The doPost method of the servlet.
	 *
	 * This method is called when a form has its tag value method equals to post.
	 *
	 * @param req
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		// The wrapped request is what createAuthToken receives.
		ZDBRequest request = new ZDBRequestHttpImpl(req);
		String task = req.getParameter("task");
		// A missing task becomes empty so the comparisons below never see null and the request
		// falls through to the ServletException.
		task = (task == null) ? "" : task;

		if (task.equalsIgnoreCase("querytool")) {
			QuerytoolUtility.writeQueryOutput(req, response);
		} else if(task.equals("contactsupport")) {
			JsonObject json = ZROPSupportUtil.sendSupportMail(req);
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		} else if(task.equalsIgnoreCase("authToken")) {
			response.setContentType("text/json");
			String password = req.getParameter("password");
			try {
				JSONObject result = ZROPSupportUtil.createAuthToken(request, password);
				response.getWriter().print(result.toString());
			} catch(ZDBException e) {
				JsonObject json = new JsonObject();
				// Hitting the token limit maps to 409 Conflict; any other ZDBException maps to
				// 400, and non-ZDB exceptions below map to 500.
				if(e.errCode == TestErrorCodes.MAX_AUTH_TOKEN_REACHED) {
					logger.log(Level.SEVERE, "Maximum allowed authentication token exceeded", e);
					response.setStatus(HttpServletResponse.SC_CONFLICT);
				} else {
					logger.log(Level.SEVERE, "Error while generating auth token", e);
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
				json.addProperty("status", "error");
				json.addProperty("message", e.getMessage());
				// Only this branch reports errorCode, since only ZDBException carries
				// errorNumCode.
				json.addProperty("errorCode", e.errorNumCode);
				response.getWriter().print(json.toString());
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Error while generating auth token", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				JsonObject json = new JsonObject();
				json.addProperty("status", "error");
				json.addProperty("message", e.getMessage());
				response.getWriter().print(json.toString());
			}
		} else {
			// Tasks that exist only for GET, such as zipit, are rejected here.
			throw new ServletException("POST is not supported for this operation");
		}
	}

	/**
	 * The doGet method of the servlet.
	 *
	 * This method is called when a form has its tag value method equals to get.
	 *
	 * @param req
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		String task = req.getParameter("task");
		// GET trims the task before matching, while doPost does not.
		task = (task == null) ? "" : task.trim();
		JsonObject json = new JsonObject();
		ZDBRequest request = new ZDBRequestHttpImpl(req);
			// Supplies the localized messages used by zipit, getFile and heapdump.
			I18NMap i18n =I18NAPI.get(request);

		if (task.equalsIgnoreCase("zipitStart"))
		{
			// Start async generation
			SupportFileProgressTracker tracker = SupportFileProgressTracker.getInstance();

			// The tracker decides whether a build may start; if one is running, the client gets
			// ALREADY_IN_PROGRESS and nothing is submitted.
			if (!tracker.tryStartGeneration()) {
				json.addProperty("status", "error");
				json.addProperty("errorCode", "ALREADY_IN_PROGRESS");
				json.addProperty("message", "Another support file generation is already in progress");
				response.setContentType("text/json");
				response.getWriter().print(json.toString());
				return;
			}

			// The task gathers child server info, parses server output, then zips, in the same
			// order as the synchronous zipit branch, and always ends by marking the tracker
			// completed or in error so a later zipitStart can succeed.
			EXECUTOR_SERVICE.submit(() -> {
				try {
					ChildServerSupportInfo.getAllChildServersSupportInfo();

					ServerOutParser.startParsing(null);

					String archiveName = SupportInfoTool.zipItNow(null, true);

					if (archiveName != null) {
						// Only the bare file name is recorded, which is the form getFile expects
						// in fname.
						tracker.markCompleted(new File(archiveName).getName());
					} else {
						tracker.markError("Archive creation failed");
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error while generating zip file", e);
					tracker.markError(e.getMessage());
				}
			});

			// This reply goes out as soon as the task is queued; clients poll zipitProgress for
			// the outcome.
			json.addProperty("status", "success");
			json.addProperty("message", "Generation started");
			response.setContentType("text/json");
			response.getWriter().print(json.toString());

		}
		else if (task.equalsIgnoreCase("zipitProgress"))
		{
			SupportFileProgressTracker tracker = SupportFileProgressTracker.getInstance();
			SupportFileProgressTracker.ProgressInfo progress = tracker.getProgress();

			// With no tracked generation the reply still says success, with progressStatus "none",
			// so pollers can tell idle from failure.
			if (progress == null) {
				// Always return success with progressStatus field
				json.addProperty("status", "success");
				json.addProperty("progressStatus", "none");
			} else {
				json.addProperty("status", "success");
				json.addProperty("progressStatus", progress.getStatus());
				json.addProperty("percentage", progress.getPercentage());
				json.addProperty("lastUpdateTime", progress.getLastUpdateTime());
				json.addProperty("result", progress.getResult());
			}

			response.setContentType("text/json");
			response.getWriter().print(json.toString());

		}
		else if (task.equalsIgnoreCase("zipitReset"))
		{
			SupportFileProgressTracker tracker = SupportFileProgressTracker.getInstance();
			// Clears the tracker state without checking whether a build is still running.
			tracker.forceReset();

			json.addProperty("status", "success");
			json.addProperty("message", "State reset");
			response.setContentType("text/json");
			response.getWriter().print(json.toString());

		}
		else if (task.equalsIgnoreCase("zipit")) {
			try {
				ChildServerSupportInfo.getAllChildServersSupportInfo();
				ServerOutParser.startParsing(null);
				// The blocking variant calls the no-argument zipItNow and reports the archive's
				// file name as the message.
				String archiveName = SupportInfoTool.zipItNow();
				if (archiveName != null) {
					json.addProperty("status", "success");
					json.addProperty("message", new File(archiveName).getName());
				} else {
					json.addProperty("status", "error");
					json.addProperty("message", i18n.g("zrop.sif.archive.error"));
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while generating zip file", e);
				json.addProperty("status", "error");
				json.addProperty("message", i18n.g("zrop.sif.archive.error"));
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		} else if (task.equalsIgnoreCase("getFile")) {
			String fname = req.getParameter("fname").trim();
			// getName keeps only the last path component, so "logs/a.zip" is looked up as "a.zip"
			// inside supportFolder.
			String fileName = new File(fname).getName();
			File f = new File(supportFolder, fileName);
			if (f.exists()) {
				// Check if too many concurrent downloads
				if (!DOWNLOAD_SEMAPHORE.tryAcquire()) {
					json.addProperty("status", "error");
					json.addProperty("message", i18n.g("zrop.download.toomany"));
					// Refusals are reported in a response header, not the body, as with every
					// getFile result.
					response.setHeader("responseResultJson", json.toString());
					return;
				}

				try (InputStream is = new BufferedInputStream(new FileInputStream(f), DOWNLOAD_BUFFER_SIZE))
				{
					response.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
					response.setHeader("Set-Cookie", "fileDownload=true; path=/");
					response.setHeader("Content-type", "application/octet-stream");
					// Content length comes from the file size on disk before copying begins.
					response.setContentLengthLong(f.length());
					json.addProperty("status", "success");
					json.addProperty("message", i18n.g("zrop.download.success"));
					response.setHeader("responseResultJson", json.toString());

					// Copy using a pre-allocated buffer
					byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
					// Streams through the 64 KB array in place of the copy routine's own buffer,
					// matching the buffered input size.
					org.apache.commons.io.IOUtils.copyLarge(is, response.getOutputStream(), buffer);
					response.getOutputStream().close();
				}
				finally {
					// The permit is released whether the copy finishes or throws, and only on
					// paths that acquired it.
					DOWNLOAD_SEMAPHORE.release();
				}
			} else {
				json.addProperty("status", "error");
				// A missing file reports its canonical path inside the localized message.
				json.addProperty("message", i18n.f("zrop.sif.accessDenied", new Object[]{f.getCanonicalPath()}));
			}
			// On success this writes the same header again after the stream has been closed.
			response.setHeader("responseResultJson", json.toString());
		}	else if (task.equalsIgnoreCase("heapdump")) {
			try {
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss"); 
				String timeOfCreation = dt.format(new Date());
				// Resolves to the same support folder as supportFolder, written as
				// "<user.dir>/../support/".
				String reportsHome = System.getProperty("user.dir") + File.separator + ".." + File.separator;
				String productName = ZROPSupportUtil.getProductInfo().getProperty("PRODUCT_NAME").replace(" ", "_");
				// OEM builds name the dump after the domain product name, falling back to
				// "Heap_Dump" if that lookup throws.
				if(ZDBUtil.IS_OP_OEM) {
					try {
					productName = ZADomainAPI.getProductName().replace(" ", "_");
					} catch (Exception e) {
						productName = "Heap_Dump";
					}
				}
				String filePath = reportsHome + "support" + File.separator + productName + "_" + timeOfCreation + "_" + "HeapDump" + ".hprof";
				// The heap is dumped to a .hprof file, which is then zipped under the same base
				// name with a .zip extension.
				HeapDumper.dumpHeap(filePath, false);
				String zipPath = reportsHome + "support" + File.separator + productName + "_" + timeOfCreation + "_" + "HeapDump" + ".zip";
				ZAOPArchiveCreator z = new ZAOPArchiveCreator(filePath, zipPath);
				try {
					z.zip();
				} finally {
					z.closeAll();
					// The raw .hprof is deleted whether or not zipping succeeded, leaving only the
					// zip.
					java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get(filePath));
				}
				json.addProperty("status", "success");
				// The full zip path is returned URL-encoded in UTF-8.
				json.addProperty("message", java.net.URLEncoder.encode(zipPath, "UTF-8"));
			}  catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, "Error while generating Heap Dump file", e);
				json.addProperty("status", "error");
				json.addProperty("message", i18n.g("zrop.heapdump.archive.error"));
			}
			response.setContentType("text/json");
			response.getWriter().print(json.toString());
		} else if (task.equalsIgnoreCase("getjvm")) {
			response.setContentType("text/json");
			json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getJVMDetails());
			response.getWriter().print(json.toString());
		} else if (task.equalsIgnoreCase("getser")) {
			response.setContentType("text/json");
			ZDBRequest zdbrequest =  new ZDBRequestHttpImpl(req);
			try {
			// On failure the reply is 500 with the empty JSON object from the top of the method
			// plus status "error".
			json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getServerDetails(false, zdbrequest));
			} catch (Exception e) {
				e.printStackTrace();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				json.addProperty("status", "error");
			}
			response.getWriter().print(json.toString());
		} else if (task.equalsIgnoreCase("pgdbsizes")) {
			response.setContentType("text/json");
			json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getPgsqlDBSizes());
			response.getWriter().print(json.toString());
		} else if (task.equalsIgnoreCase("pglargesttables")) {
			response.setContentType("text/json");
			// Passes the database name "zreportsdb" and the count 5.
			JsonArray array = ZROPSupportUtil.getLargestTables("zreportsdb", 5);
			response.getWriter().print(array.toString());
		} else if (task.equalsIgnoreCase("pgstats")) {
			response.setContentType("text/json");
			JsonArray array = ZROPSupportUtil.getPgsqlStats();
			response.getWriter().print(array.toString());
		} else if (task.equalsIgnoreCase("datacachestats")) {
			response.setContentType("text/json");
			JsonArray array = ZROPSupportUtil.getContentCacheDetails();
			response.getWriter().print(array.toString());
		} else {
			throw new ServletException("GET is not supported for this operation");
		}
	}
}
