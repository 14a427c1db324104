/*
 * Serves a troubleshooting console over HTTP and picks its action from the request's task
 * parameter. POST runs a SQL statement sent by the user, sends a support mail or creates an auth
 * token. GET builds a support archive, streams a file from the support folder, writes a zipped
 * heap dump, or returns JVM, server, PostgreSQL and data cache details as JSON. Both handlers
 * share the logger and two paths fixed once at class load from the user.dir property: the parent
 * of the working directory and its support subfolder. A task neither handler knows ends in a
 * ServletException.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.tools.DBQuery.QuerytoolUtility;
import com.adventnet.zoho.db.onpremise.tools.HeapDump.HeapDumper;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.ZipFolder;
import com.adventnet.zoho.db.onpremise.tools.sif.ZipTool;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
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

  private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ZROPTroubleShoot.class.getName());

  /**
   * Set once in the static block below to the support subfolder beside the working directory;
   * getFile serves files only from this folder.
   */
  private static String supportFolder = "";
  /**
   * Keeps the "..", unresolved, and ends with a separator, so paths built from it contain a
   * doubled separator, which the file system treats as one.
   */
  private static final String REPORTS_HOME = (System.getProperty("user.dir") + File.separator + ".." + File.separator);
  static{
    supportFolder = new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath()+File.separator+"support";
  }

  /**
   * Replaces the five HTML-special characters with entities so that text can be placed inside
   * markup; for example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null input returns null,
   * which string concatenation prints as "null".
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // protected function doPost determines what action has to be done and
  // responds accordingly
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {

    ZDBRequest request = new ZDBRequestHttpImpl(req);
    String task = req.getParameter("task");
    // A missing task becomes the empty string, so the comparisons below cannot throw and the
    // request falls through to the final exception.
    task = task == null ? "" : task;

    if ( task.equalsIgnoreCase("querytool") ) { // db level access

      String sql = req.getParameter("query");
      String dbName = req.getParameter("dbName");

      try {
    	  // A SQLException from validation is caught by the outer handler, which prints only the
    	  // escaped message.
    	  sql = QuerytoolUtility.validateQuery(sql);
          sql = sql.trim();
          logger.info("Executing Query through DBQueryServlet");
          // The operation type chooses the branch. Only SELECT and MODIFY write output, so a
          // verified user sending any other type gets an empty body.
          String operation = QuerytoolUtility.getTypeOfSqlQuery(sql);
          
          try {

        	  boolean isValidUser = QuerytoolUtility.verifyUser(operation);          
        	  if (isValidUser) {            		 

        		  if ((operation.equals("SELECT"))) {
        			  // executeSQLQuery returns Object, and the cast depends on the operation: an
        			  // HTML string for SELECT and a row count for MODIFY.
        			  String htmlCodeForRS = (String) QuerytoolUtility.executeSQLQuery(operation, sql, dbName);
        			  response.getWriter().print(htmlCodeForRS);
        		  } else if((operation.equals("MODIFY"))) {            			    
        			  int noOfChanges = (Integer)QuerytoolUtility.executeSQLQuery(operation, sql, dbName);
        			  response.getWriter().print("No of Rows affected : "+noOfChanges);
        			  response.setContentType("text/html");
        		  }
        	  }
        	  else {
        		  response.getWriter().print("You are not authorized to perform this operation");
        	  }
          }
          catch(Exception e) {
        	  // Any failure during verification or execution is reported inline, with the
        	  // exception message escaped inside a code element.
        	  response.getWriter().print("Error occured while executing the Query (<code class='error-msg'>"+escapeHtml(e.getMessage())+"</code>). See Logs for more details");
        	  logger.log(Level.SEVERE, "Exception thrown while executing query: ", e);
          }
      } catch (SQLException e) {
    	  logger.log(Level.SEVERE, "Exception: ", e);
    	  response.getWriter().print(escapeHtml(e.getMessage()));
      }
    } else if(task.equals("contactsupport")){
      // Unlike the other tasks, this one is matched case-sensitively. sendSupportMail reads the
      // raw request itself.
      JsonObject json = ZROPSupportUtil.sendSupportMail(req);
      response.setContentType("text/json");
      response.getWriter().print( json.toString() );
    }
    else if(task.equalsIgnoreCase("authToken")) {
        response.setContentType("text/json");
        String password = req.getParameter("password");
        try{
          // When token creation fails, the client gets a bare 500 status with no body, and the
          // cause is only logged.
          JSONObject result = ZROPSupportUtil.createAuthToken(request, password);
          response.getWriter().print(result.toString());
        }
        catch(Exception e){
    	  logger.log(Level.SEVERE, "Error while generating auth token",e);
    	  response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }      
    }
    else{
      throw new ServletException("POST is not supported for this operation");
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {

    // Tasks are trimmed and compared case-insensitively.
    String task = req.getParameter("task").trim();
    JsonObject json = new JsonObject();
    ZDBRequest request = new ZDBRequestHttpImpl(req);
    I18NMap i18n = I18NAPI.get(request);

    if(task.equalsIgnoreCase("zipit")) {
		// mkdir creates only the last level, so the conf folder must already exist for the CSV
		// export to have a target.
		String directoryToCreate = REPORTS_HOME + File.separator + "conf" + File.separator + "SIFMetadata";
		File directory = new File(directoryToCreate);
		if(!directory.exists()) 
			directory.mkdir();

		// Each COPY exports one metadata table to a CSV file in SIFMetadata. The COPY ... TO file
		// form writes the file from the database server side.
		String zdbDatabaseQuery = "COPY (SELECT * FROM zdbdatabase) TO '" + REPORTS_HOME + File.separator + "conf" + File.separator + "SIFMetadata" + File.separator  + "zdbDatabase.csv';";
		String zdbdbObjectQuery = "COPY (SELECT * FROM zdbdbobject) TO '" + REPORTS_HOME + File.separator + "conf" + File.separator + "SIFMetadata" + File.separator  + "zdbdbObject.csv';";
		String zdbdbObjectPropsQuery = "COPY (SELECT * FROM zdbdbobjectprops) TO '" + REPORTS_HOME + File.separator + "conf" + File.separator + "SIFMetadata" + File.separator  + "zdbdbObjectProps.csv';";
		try{
			boolean zdbdbase = SQLQueryAPI.execute(zdbDatabaseQuery, null, false);
			boolean zdbdbobj = SQLQueryAPI.execute(zdbdbObjectQuery, null, false);
			boolean zdbdbobjprops = SQLQueryAPI.execute(zdbdbObjectPropsQuery, null, false);
			// A failed export is only logged. The archive is still built below, just without fresh
			// CSV files.
			if(zdbdbase && zdbdbobj && zdbdbobjprops){
				logger.log(Level.INFO,"Successfully generated CSV files");
			}
			else{
				logger.log(Level.INFO,"Error in copy query");
			}
		} catch(Exception e){
			logger.log(Level.SEVERE, "Error while generating csv files for metadata");
		}
      try{
    	  // zipItNow returns the archive name, or null on failure. The name is URL-encoded so the
    	  // client can send it back as fname to getFile.
    	  String archiveName = ZipTool.zipItNow();
  	      if(archiveName != null){
  	    	json.addProperty("status", "success");
  	        json.addProperty("message", URLEncoder.encode( archiveName,"UTF-8" ) );
  	      }else{
  	        json.addProperty("status", "error");
  	        json.addProperty("message", i18n.g("zrop.sif.archive.error"));	
  	      }
      }catch(Exception e){
    	e.printStackTrace();  
        logger.log(Level.SEVERE, "Error while generating zip file", e);
    		json.addProperty("status", "error");
  		    json.addProperty("message", i18n.g("zrop.sif.archive.error"));
      }
      response.setContentType("text/json");
      response.getWriter().print( json.toString() );
    }
    else if(task.equalsIgnoreCase("getFile")){
      // Only the last name component of fname is used to locate the file. For example, an existing
      // "/x/y/report.zip" serves supportFolder/report.zip. The path given in fname must also
      // exist, or nothing is sent.
      String archiveName = req.getParameter("fname").trim();
	  File fileToDown = new File(archiveName);
	  if(fileToDown.exists()) {
		String fileName = fileToDown.getName();
		File f = new File(supportFolder, fileName);
		if(f.exists()){	
			response.setHeader("Content-Disposition", "attachment; filename=\""+f.getName()+"\"");
			response.setHeader("Set-Cookie", "fileDownload=true; path=/");
			response.setHeader("Content-type", "application/octet-stream");
			json.addProperty("status", "success");
			json.addProperty("message", i18n.g("zrop.download.success"));
			// The result JSON travels in a response header because the body carries the file
			// bytes.
			response.setHeader("responseResultJson", json.toString());
			InputStream is = new FileInputStream(f);
			try {
				IOUtils.copy(is, response.getOutputStream());
				response.getOutputStream().close();
			} finally {
				is.close();
			}
		}
		else {//File at canonical path is not accessible
			json.addProperty("status", "error");
			json.addProperty("message", i18n.f("zrop.sif.accessDenied", f.getCanonicalPath()));
		}
	}
	// On the error path and when fname does not exist, this header is the only result sent. In the
	// latter case it holds an empty object {}.
	response.setHeader("responseResultJson", json.toString());
  }
  else if(task.equalsIgnoreCase("heapdump")){
	  try {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd_hh_mm_ss");
	 	String timeOfCreation = dt.format(new Date());
	 	String reportsHome = System.getProperty("user.dir") + File.separator + ".." + File.separator;
	 	// Spaces become underscores so the name forms a single file name token. For example,
	 	// product "My App" gives "My_App_<time>_HeapDump.hprof". OEM builds use the domain product
	 	// name instead and fall back to "Heap_Dump" if that lookup fails.
	 	String productName = ZROPSupportUtil.getProductInfo().getProperty("PRODUCT_NAME").replace(" ", "_");
	 	if (ZDBUtil.IS_OP_OEM) {
	 		try {
	 			productName = ZDBDomainAPI.getProductName().replace(" ", "_");
	 		} catch (Exception e) {
	 			productName = "Heap_Dump";
	 		}
	 	}
	 	String filePath = reportsHome + "support" + File.separator + productName + "_" + timeOfCreation + "_HeapDump.hprof";
	   	HeapDumper.dumpHeap(filePath, false);
	   	String zipPath = reportsHome + "support" + File.separator + productName + "_" + timeOfCreation + "_HeapDump.zip";
		// The dump is zipped and the streams are closed before the raw .hprof is deleted, so only
		// the zip remains in the support folder.
		ZipFolder z = new ZipFolder(filePath,zipPath);
		z.zip();
		z.closeAll();
		Files.delete(Paths.get(filePath));
		json.addProperty("status", "success");
		// The full zip path is returned. Because getFile keeps only the name component, this value
		// can be passed back as fname.
		json.addProperty("message", URLEncoder.encode(zipPath,"UTF-8"));
	  } catch (Exception e){
		e.printStackTrace();  
	   logger.log(Level.SEVERE, "Error while generating Heap Dump file", e);
	   json.addProperty("status", "error");
	   json.addProperty("message", i18n.g("zrop.heapdump.archive.error"));
	  }
      response.setContentType("text/json");
      response.getWriter().print( json.toString() );
  }
  else if(task.equalsIgnoreCase("getjvm")){
      response.setContentType("text/json");
      json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getJVMDetails());
      response.getWriter().print( json.toString() );
  }
  else if(task.equalsIgnoreCase("getser")){
      response.setContentType("text/json");
      ZDBRequest zdbrequest = new ZDBRequestHttpImpl(req);
      try{
         // If fetching the details fails, the exception is printed and json stays the empty object
         // created above, so the client receives {}.
         json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getServerDetails(false,zdbrequest));
      }catch(Exception e){
    	 e.printStackTrace();  
      }
      response.getWriter().print( json.toString() );
  }  
  else if(task.equalsIgnoreCase("pgdbsizes")){
      response.setContentType("text/json");
      json = ZROPSupportUtil.propsToJSON(ZROPSupportUtil.getPgsqlDBSizes());
      response.getWriter().print( json.toString() );
  }          
  else if(task.equalsIgnoreCase("pglargesttables")){
	  response.setContentType("text/json"); 
	  // Returns the five largest tables of the zreportsdb database as a JSON array rather than an
	  // object.
	  JsonArray array = ZROPSupportUtil.getLargestTables("zreportsdb",5);//Fetching 5 largest tables for System DB
	  response.getWriter().print(array.toString());
  }
  else if(task.equalsIgnoreCase("pgstats")){
	  response.setContentType("text/json");
	  JsonArray array = ZROPSupportUtil.getPgsqlStats();
	  response.getWriter().print(array.toString());
  }
  else if(task.equalsIgnoreCase("datacachestats")){
	  response.setContentType("text/json");
	  JsonArray array = ZROPSupportUtil.getDataCacheStats();
	  response.getWriter().print(array.toString());
  }
  else{
    // Unknown GET tasks end here.
    throw new ServletException("GET is not supported for this operation");
  }
}
}
