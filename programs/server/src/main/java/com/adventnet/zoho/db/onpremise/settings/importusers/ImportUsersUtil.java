/*
 * Runs a two-step CSV user import. The first request saves the raw request body to a timestamped
 * file, reads only its header row and stores an ImportUsersData in the session. The second request
 * reads that object back and reparses the file. Using the column indexes sent with it, it records
 * each valid email with a login name and display name, and collects the lines it rejects. It then
 * asks ZROPUserMgmtHandler which emails and login names already exist, and stores those results on
 * the same object.
 */
package com.adventnet.zoho.db.onpremise.settings.importusers;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.importutil.CSVUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import za.org.apache.commons.csv.CSVParser;
import za.org.apache.commons.csv.CSVStrategy;

public class ImportUsersUtil {

	private static final Logger LOGGER = Logger.getLogger(ImportUsersUtil.class.getName());
	private static final String EMAIL_PATTERN_STR =
	        "^[\\w]([\\w\\-\\.\\+\\']*)" +
	        "@(?=.{4,256}$)(([A-Za-z0-9]+)(([\\-\\_]*[A-Za-z0-9])*)[\\.])+[A-Za-z]{2,22}$";
	private static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_PATTERN_STR);
	
	/**
	 * First step of the import; it must run before retrieveEmailIdsFromCSV, which reads the
	 * session attribute set here. Returns the headers and also puts them into jsonObject as a JSON
	 * array string under "csvFirstLine".
	 */
	public static ArrayList<String> getFirstRowOfCSV(HttpServletRequest request, JsonObject jsonObject) throws Exception {
		ImportUsersData importUsersData = new ImportUsersData();
		ArrayList<String> failedEntries = new ArrayList<String>();
		// The remote user and the millisecond clock go into the name, so separate uploads get
		// separate files.
		String fileName = "Users_" + request.getRemoteUser() + "_" + System.currentTimeMillis() + ".csv";
		String importDir = System.getProperty("server.dir") + File.separator + "importusers";
		LOGGER.log(Level.INFO,new StringBuilder("(ImportUsersUtil):::importDir:::").append(importDir).toString());
		File impDirFile = new File(importDir);
		if(!impDirFile.exists()){
			// mkdir creates only the last directory, so the directory named by server.dir must
			// already exist.
			impDirFile.mkdir();
			LOGGER.log(Level.INFO,new StringBuilder("(ImportUsersUtil):::importDir successfully created.").toString());
		}
		
		String fileNameWithPath = importDir + File.separator + fileName;
		importUsersData.setFilename(fileNameWithPath);
		File destFile = new File(fileNameWithPath);
		destFile.createNewFile();
		// Overwrites the empty file just created with the request body.
		File csvFile = loadCsvFile( request , destFile );
		LOGGER.log(Level.INFO,new StringBuilder("(ImportUsersUtil):::created new file - csvFile:::").append(csvFile).toString());
		
		BufferedReader reader = new BufferedReader( new FileReader( csvFile ) );
		LOGGER.log(Level.INFO,new StringBuilder("(ImportUsersUtil):::going to parse csvfile...").toString());
		// Comma separates fields, double quote encloses them, and '#' marks comment lines.
		CSVParser parser =  new CSVParser( reader , new CSVStrategy(',', '"', '#')); 
		
		ArrayList<String> headers = new ArrayList<String>();
		String headingLine = "";
		try {
			CSVUtil.readHeaders(parser, headers);
		} finally {
			// Only the header row is read here; the file is reopened and parsed from the start in
			// the second step.
			reader.close();
		}
		if(headers.size() > 0){
			headingLine = "";
			for ( String heading : headers ) {
				
				headingLine += heading + ",";
			}
			// Drops the trailing comma added in the loop, so "Email,Name," becomes "Email,Name".
			headingLine = headingLine.substring(0, headingLine.length()-1);
			failedEntries.add(headingLine);
		}
		importUsersData.setHeaders(headers);
		jsonObject.addProperty("csvFirstLine",(new Gson()).toJson(headers));
		request.getSession().setAttribute("importUsersDataObj", importUsersData);
		return headers;
	}
	
	/**
	 * Throws when the session holds no import object, that is, when getFirstRowOfCSV did not run
	 * earlier in this session.
	 */
	public static ImportUsersData retrieveEmailIdsFromCSV(HttpServletRequest request, JsonObject resultJson) throws Exception {
		ImportUsersData importUsersData = (ImportUsersData) request.getSession().getAttribute("importUsersDataObj");
	    if(importUsersData == null)
	    {
	    	throw new Exception("ImportUsersData is null. try again!");
	    }
		ArrayList<String> failedEntries = new ArrayList<String>();
		String fileNameWithPath = importUsersData.getFilename();
		BufferedReader reader = new BufferedReader(new FileReader( new File(fileNameWithPath) ) );
		try {
		CSVParser parser = new CSVParser( reader , new CSVStrategy(',', '"', '#')); 
		ArrayList<String> headers = importUsersData.getHeaders();
		
		String includeFirstLine = request.getParameter("includeFirstLine");
		// Missing or non-numeric index parameters throw NumberFormatException here; the finally
		// still closes the reader.
		int emailColIdx = Integer.parseInt(request.getParameter("emailColIdx"));
		int loginNameColIdx = Integer.parseInt(request.getParameter("loginNameColIdx"));
		// -1 means no display-name column; a login-name index of -1 has the same meaning below.
		int displayNameColIdx = -1;
		if(request.getParameter("displayNameColIdx") != null){
			displayNameColIdx = Integer.parseInt(request.getParameter("displayNameColIdx"));	
		}
		
		
		// When "true", the header row is also taken as a user. Without a login-name column it gets
		// the literal "loginName", not a name derived from the email.
		if("true".equals(includeFirstLine)) {
				try {
					
					String hline = headers.get(emailColIdx);
					ArrayList<String> arr = new ArrayList<String>();
			
					if(loginNameColIdx != -1){
						String hlinename   = headers.get(loginNameColIdx);
						arr.add(hlinename);
					}else {
						arr.add("loginName");
					}
					
					if (displayNameColIdx != -1) {
						String hdisplayname   = headers.get(displayNameColIdx);
						arr.add(hdisplayname);
					} else {
						arr.add("displayName");
					}
					
					if (isValidEmailId(hline)) {
						importUsersData.addUserInfo(hline.toLowerCase(), arr);
					} else {
						failedEntries.add("Line1 : "+hline);	
					}	
				} catch (Exception e) {
			    	e.printStackTrace();
					failedEntries.add("Line1 : ");	
				}
		}
		
		int lineNo = 1;
		while (true) {
			// The first parsed row is always read and discarded here, because the header case is
			// handled above; data rows are then counted from 2, matching their line in the file.
			if (lineNo == 1) { 
				CSVUtil.getNextLine(parser);
				lineNo++;
				continue;
			}
			String[] line = CSVUtil.getNextLine(parser);
			if (null == line) {
				break;
			}
			try {
				// A row shorter than a chosen index throws here and is reported below as "LineN :
				// " with no value.
				String emailId = line[emailColIdx];
				if (isValidEmailId(emailId)) {
					ArrayList<String> arr = new ArrayList<String>();
					if(loginNameColIdx != -1){
						String logiName = line[loginNameColIdx];
						arr.add(logiName);
					} else {
						String loginName = emailId.substring(0, emailId.indexOf("@"));
						arr.add(loginName);
					}
					
					if (displayNameColIdx != -1) {
						String displayName = line[displayNameColIdx];
						arr.add(displayName);
					} else {
						String displayName = emailId.substring(0, emailId.indexOf("@"));
						arr.add(displayName);
					}
					// Lowercasing makes emails that differ only in case count as duplicates in
					// addUserInfo.
					importUsersData.addUserInfo(emailId.toLowerCase(), arr);
				} else {
					failedEntries.add("Line"+lineNo+" : "+emailId);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				failedEntries.add("Line"+lineNo+" : ");
			}
			lineNo++;
		}
		} finally {
			reader.close();
		}
		try {
		    // Any exception in this block is printed and swallowed, so the import goes on and
		    // keeps the maps that were set before the failure.
		    List<String> alreadyExistingUsers = ZROPUserMgmtHandler.getInstance().checkEmailsAlreadyExists(new ZDBRequestHttpImpl(request), importUsersData.getEmailIds());
		    HashMap<String, ArrayList<String>> alreadyExistEmails = new HashMap<String, ArrayList<String>>();
		    for (String email : alreadyExistingUsers) {
		        // Copies the stored details before appending the reason, so the entry in the main
		        // map is not changed.
		        ArrayList<String> details = new ArrayList<String>(importUsersData.getAllData().get(email));
		        details.add("User already exists");
		        alreadyExistEmails.put(email, details);
		    }
		    importUsersData.setAlreadyExistEmails(alreadyExistEmails);
		    importUsersData.setLoginAlreadyExistMap(ZROPUserMgmtHandler.getInstance().checkLoginNameExists(new ZDBRequestHttpImpl(request), importUsersData));
		}
		catch (Exception e) {
			e.printStackTrace();
		}  
		try {
			importUsersData.setFailedData(failedEntries);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return importUsersData;
	}
	
	/**
	 * Null and empty strings are rejected before the regex runs.
	 */
	public static boolean isValidEmailId( String input ) {
		return input != null && !"".equals( input ) && EMAIL_PATTERN.matcher( input ).matches();
	}
	/**
	 * Copies the request body byte for byte into destFile, in 1024-byte chunks, and returns the
	 * same File.
	 */
	public static File loadCsvFile( HttpServletRequest request , File destFile ) throws Exception {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try{
			fos = new FileOutputStream(destFile);
			bis = new BufferedInputStream(request.getInputStream());
			bos = new BufferedOutputStream(fos);
			byte[] buffer = new byte[1024];
			int len = -1;
			// read returns -1 only at the end of the stream, so every chunk read before that is
			// written in full.
			while( ( len = bis.read(buffer) ) > -1 ){
				bos.write(buffer, 0, len);
			}
			// Writes out what the buffer still holds before the streams are closed.
			bos.flush();
		}
		finally{
			// Each close has its own try, so a failing close does not skip the closes after it.
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		return destFile;
	}
}
