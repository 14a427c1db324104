/*
 * Serves troubleshooting tasks over HTTP, and the "task" request parameter picks the branch. POST
 * runs the query tool, sends a support mail or creates an auth token. GET builds a support
 * archive, streams a file from the support folder, writes a zipped heap dump, or returns JVM,
 * server, PostgreSQL and cache details as JSON. Most branches hand the work to ZROPSupportUtil or
 * another tool class and only set the content type, status and JSON body. Any task not listed
 * raises a ServletException.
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
import com.adventnet.zoho.db.onpremise.tools.sif.ZipFolder;
import com.adventnet.zoho.db.onpremise.tools.sif.ZipTool;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ZROPTroubleShoot extends HttpServlet implements ZROPConstants {

    private static Logger logger = Logger.getLogger(ZROPTroubleShoot.class.getName());
    /**
     * Set once when the class loads and read by the file download branch.
     */
    private static String supportFolder = "";

    static{
        // Names the "support" directory beside the working directory, so a user.dir of
        // /opt/app/bin gives /opt/app/support.
        supportFolder = new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath()+File.separator+"support";	
    }

    /**
     * Handles the POST tasks. Each branch writes its own response, and an unknown or missing task
     * ends in a ServletException.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException {
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        String task = req.getParameter("task");
        // A missing task becomes "" so the comparisons below need no null check and it falls
        // through to the exception. Unlike GET, the value is not trimmed.
        task = task == null ? "" : task;
        if(task.equalsIgnoreCase("querytool")){
            QuerytoolUtility.writeQueryOutput(req, response);
        } else if(task.equals("contactsupport")) {
            JsonObject json = ZROPSupportUtil.sendSupportMail(req);
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.equalsIgnoreCase("authToken")) {
            response.setContentType("text/json");
            String password = req.getParameter("password");
            try {
                JSONObject result = ZROPSupportUtil.createAuthToken(request, password);
                response.getWriter().print(result.toString());
            } catch (ZDBException e) {
                JsonObject json = new JsonObject();
                // The status code comes from errCode, while the body reports errorNumCode. A token
                // limit gives 409 and any other ZDBException gives 400.
                if (e.errCode == TestErrorCodes.MAX_AUTH_TOKEN_REACHED) {
                    logger.log(Level.SEVERE, "Maximum allowed authentication token exceeded", e);
                    response.setStatus(HttpServletResponse.SC_CONFLICT);
                }
                else {
                    logger.log(Level.SEVERE, "Error while generating auth token", e);
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                json.addProperty("status", "error");
                json.addProperty("message", e.getMessage());
                json.addProperty("errorCode", e.errorNumCode);
                response.getWriter().print(json.toString());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while generating auth token", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                JsonObject json = new JsonObject();
                json.addProperty("status", "error");
                json.addProperty("message", "Error while generating auth token");
                response.getWriter().print(json.toString());
            }
        }
        else {
            throw new ServletException("POST is not supported for this operation");
        }
    }

    /**
     * Handles the GET tasks. The JSON object and i18n map are built up front and shared by the
     * branches that use them.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException {
        String task = req.getParameter("task");
        // The task is trimmed, so " zipit " still matches.
        task = task == null ? "" : task.trim();
        JsonObject json = new JsonObject();
        ZDBRequest request = new ZDBRequestHttpImpl(req);
        I18NMap i18n = I18NAPI.get(request);
        if (task.equalsIgnoreCase("zipit")) {
            try{
                // Child server info is gathered and the server output parsed before zipping, so
                // the archive can hold what those steps write.
                ChildServerSupportInfo.getAllChildServersSupportInfo();
                ServerOutParser.startParsing(null);
                String archiveName = ZipTool.zipItNow();
                // A null name from the zip step is reported as an error with the localized archive
                // message, the same as a thrown exception.
                if(archiveName!=null){
                    json.addProperty("status","success");
                    // The archive name is URL-encoded so the client can pass it back as fname to
                    // getFile.
                    json.addProperty("message",URLEncoder.encode(archiveName, "UTF-8"));
                }else{
                    json.addProperty("status","error");
                    json.addProperty("message",i18n.g("zrop.sif.archive.error"));
                }
            }catch(Exception e){
                e.printStackTrace();
                logger.log(Level.SEVERE,"Error while generating zip file",e);
                json.addProperty("status","error");
                json.addProperty("message",i18n.g("zrop.sif.archive.error"));
            }
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        } else if (task.equalsIgnoreCase("getFile")) { 
            String archiveName = req.getParameter("fname").trim();
            File fileToDown = new File(archiveName);
            // The existence check runs on the path as sent, but the file served is looked up by
            // its bare name in supportFolder. Both files must exist.
            if(fileToDown.exists()){
                // only the bare file name is used, so downloads stay inside the support folder
                String fileName =   fileToDown.getName() ;
                File f = new File(supportFolder, fileName);
                if (f.exists()) {
                    response.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
                    // The cookie lets a client-side download script detect that the download
                    // started.
                    response.setHeader("Set-Cookie", "fileDownload=true; path=/");
                    response.setHeader("Content-type","application/octet-stream");
                    InputStream is = new FileInputStream(f);
                    try {
                        IOUtils.copy(is, response.getOutputStream());
                        response.getOutputStream().close();
                    } finally {
                        is.close();
                    }
                    json.addProperty("status","success");
                    json.addProperty("message",i18n.g("zrop.download.success"));
                } else {
                    json.addProperty("status","error");
                    json.addProperty("message",i18n.f("zrop.sif.accessDenied",f.getCanonicalPath()));
                } 
            }
            // The body carries the file bytes, so the JSON result goes in a header instead. If the
            // sent path does not exist, the header is just "{}".
            response.setHeader("responseResultJson",json.toString());
        } 
        else if(task.equalsIgnoreCase("heapdump")){
            try
            {
                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_hh_mm_ss");
                String timeOfCreation = dt.format(new Date());
                // This builds the same support directory as supportFolder, but through a relative
                // ".." segment.
                String reportsHome = System.getProperty("user.dir") + File.separator + ".." + File.separator;
                String productName =  ZROPSupportUtil.getProductInfo().getProperty("PRODUCT_NAME").replace(" ","_");
		// OEM builds take the name from the domain API and fall back to "Heap_Dump" if that call
		// fails.
		if(ZDBUtil.IS_OP_OEM) {
		    try {
		        productName = ZADomainAPI.getProductName().replace(" ","_");
		    }catch(Exception e) {
		        productName = "Heap_Dump";
		    }
		}
                // Spaces become underscores, so product "My App" gives
                // "My_App_<timestamp>_HeapDump.hprof" in the support folder.
                String filePath = reportsHome + "support" + File.separator + productName +"_"+ timeOfCreation + "_HeapDump.hprof";
                HeapDumper.dumpHeap(filePath, false);
                String zipPath = reportsHome + "support" + File.separator + productName +"_"+ timeOfCreation + "_HeapDump.zip"; 
                // closeAll runs even if zip throws, so the zip streams are released before the
                // dump file is removed.
                try {
                    ZipFolder z = new ZipFolder(filePath, zipPath);
                    try {
                        z.zip();
                    } finally {
                        z.closeAll();
                    }
                } finally {
                    // The raw .hprof is deleted whether zipping succeeds or fails, so only the zip
                    // remains.
                    Files.deleteIfExists(Paths.get(filePath));
                }
                json.addProperty("status","success");
                // The full zip path is returned URL-encoded, in the same form as the zipit branch.
                json.addProperty("message",URLEncoder.encode(zipPath, "UTF-8"));
            }
            catch(Exception e){
                e.printStackTrace();
                logger.log(Level.SEVERE,"Error while generating Heap Dump file",e);
                json.addProperty("status","error");
                json.addProperty("message",i18n.g("zrop.heapdump.archive.error"));
            }
            response.setContentType("text/json");
            response.getWriter().print(json.toString());
        }
        else if(task.equalsIgnoreCase("getjvm")){
            response.setContentType("text/json");
            // The JVM details are converted to JSON with no error handling, so a failure here
            // propagates out of doGet.
            json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getJVMDetails());
            response.getWriter().print(json.toString());
        }
        else if(task.equalsIgnoreCase("getser")){
            response.setContentType("text/json");
            ZDBRequest zdbrequest = new ZDBRequestHttpImpl(req);
            try { 
                // On failure the reply is 500 with only a "status" of "error", because json is
                // still the empty object from the top of doGet.
                json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getServerDetails(false, zdbrequest));
            } catch (Exception e) { 
                e.printStackTrace(); 
                logger.log(Level.SEVERE,"Error while fetching server details",e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                json.addProperty("status","error");
            } 
            response.getWriter().print(json.toString());
        }
        else if(task.equalsIgnoreCase("pgdbsizes")){
            response.setContentType("text/json");
            json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getPgsqlDBSizes());
            response.getWriter().print(json.toString());
        }
        else if(task.equalsIgnoreCase("pglargesttables")) {
            response.setContentType("text/json");
            // The database name and the count 5 are fixed here. The result is a JSON array, not an
            // object.
            JsonArray array = ZROPSupportUtil.getLargestTables("zreportsdb", 5);
            response.getWriter().print(array.toString());
        }
        else if(task.equalsIgnoreCase("pgstats")) {
            response.setContentType("text/json");
            JsonArray array = ZROPSupportUtil.getPgsqlStats();
            response.getWriter().print(array.toString());
        }
        else if(task.equalsIgnoreCase("datacachestats")) {
            response.setContentType("text/json");
            JsonArray array = ZROPSupportUtil.getContentCacheDetails();
            response.getWriter().print(array.toString());
        }
        else {    
            // Unknown or empty GET tasks end here, after the request wrapper and i18n map have
            // already been built.
            throw new ServletException("GET is not supported for this operation");
        }
    }
}
