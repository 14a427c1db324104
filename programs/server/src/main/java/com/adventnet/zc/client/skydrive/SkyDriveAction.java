/*
 * Serves a user's cloud-drive requests over HTTP. executeAndGet checks the mode and the caller's
 * identity, then loads the user's stored, encrypted OAuth credentials. It refreshes the access
 * token when the token is older than 55 minutes and a refresh token exists, then hands off to a
 * static helper for upload, root listing, folder listing, download or folder creation. The helpers
 * call the drive's REST endpoints with the access token and return JSON, which executeAndGet
 * prints to the response. Most failures come back as JSON error objects instead of exceptions, and
 * some I/O failures revoke the stored token through revokeGoogleTokenForUser.
 */
package com.adventnet.zc.client.skydrive;

import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zc.server.user.UserWidget;
import com.adventnet.zc.server.util.ConnectionUtil;
import com.adventnet.zc.server.util.HttpClient;
import com.adventnet.zc.server.util.ServiceUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZAAction;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.mickeyclient.action.ActionContext;
import com.zoho.mickeyclient.action.ActionForward;
import com.zoho.reports.connector.TargetURL;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveAction extends ZAAction
{
	@Override
	public ActionForward executeAndGet(ActionContext actionContext, HttpServletRequest request,HttpServletResponse response)throws ConnectException,NullPointerException,FileNotFoundException,IOException,Exception
	{
		String mode = request.getParameter("mode");
		// A missing mode passes this check but matches none of the branches below, so only the
		// token refresh runs, if it is due, and no body is written.
		if(mode != null){
				// matches() needs the whole value to equal one alternative, so "uploadX" or
				// "show|download" are rejected.
				if(! mode.matches("upload|show|getFiles|download|createFolder")) {
						// any mode other than the listed ones is rejected with 400.
						response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid mode");
				        return null;
				}
		}

		String fileExtnList=request.getParameter("fileExtensions");
		String scheme = request.getScheme();
		// Host, port and context path form the base of the redirect URI; for example, port 8080
		// gives name:8080/ctx, while ports 80 and 443 are dropped below, giving name/ctx.
		String serverName = request.getServerName()+":"+request.getServerPort()+request.getContextPath();
		if(request.getServerPort() == 443 || request.getServerPort() == 80)
		{
			serverName = request.getServerName()+ request.getContextPath();
		}
		response.setCharacterEncoding("UTF-8");
		// Widget keyed "ZROP" that reads, updates and revokes the stored tokens; the helpers that
		// revoke fetch their own copy the same way.
		UserWidget uw=new ConnectionUtil().getUserWidget("ZROP");
		// Sent as redirect_uri on the refresh request below.
		String skydriveReturnURI = scheme + "://" + serverName +"/onedriveAuth.cc?mode=skydrive";
		String fId=request.getParameter("docId");
		String docName=request.getParameter("docName");
		if(docName!=null)
		{
			// Escaped for JSON before it becomes the folder name in createFolderSkydrive, so a
			// double quote in the name arrives as backslash-quote.
			docName = StringEscapeUtils.escapeJson(docName);
		}
		boolean isProxy =false;
		StringBuilder s = new StringBuilder();
		boolean check = false;
		String updatetable = null;
		String updateService = null;
		// Error object that whichever catch block runs below fills and prints.
		org.json.JSONObject ejo = new org.json.JSONObject();
		
		User user = ZAAccountsUtil.getCurrentUser();
		// 401 Unauthorized
		if(user == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorized");
			return null;
		}
		String sessionZuid = String.valueOf(user.getZUID());
		String requestedZuid = request.getParameter("isczuid");
		
		// When present and non-empty, either parameter must equal the session ZUID; an absent or
		// empty one is ignored, and all later work uses the session value, not the request's.
		if( (requestedZuid != null && ! requestedZuid.isEmpty() && !sessionZuid.equals(requestedZuid)) || (request.getParameter("zuid") != null && !request.getParameter("zuid").isEmpty() && !sessionZuid.equals(request.getParameter("zuid")))) {
			// 401 Unauthorized
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorized");
			return null;
		}
		String ZUID = sessionZuid;
		
		// These headers are set before any branch runs, so they also cover error replies from the
		// catch blocks and the raw bytes written in download mode.
		response.setContentType("application/json");
		response.setHeader("Content-Disposition","attachment; filename=test.txt;");
		response.setHeader("X-Download-Options", "noopen");
		new ServiceUtil();
		// Reads the user's stored token row under service key "30"; the same key is used when
		// updating and revoking below.
		DataObject dataObj = uw.getGoogleaccessTokenForUser(ZUID, "30");
		Row row = dataObj.getRow("GoogleToken");

		// Stored values are decrypted here. This runs before the try, so any failure up to the
		// refresh leaves the method as an exception rather than as an error JSON.
		String refToken=EARUtil.decrypt(row.get("GTOKEN"));
		String accToken=EARUtil.decrypt(row.get("ACCESSTOKEN"));
		String CLIENT_ID = EARUtil.decrypt(row.get("CLIENT_ID"));
		String CLIENT_SECRET = EARUtil.decrypt(row.get("CLIENT_SECRET"));
		long strtime=Long.parseLong((row.get("ACCTOKENTIME")).toString());
		long fiftyfifve=3300000;                                                              //55 minutes in milliseconds
		// Age of the access token in ms; for example, a token saved 60 minutes ago gives 3600000,
		// which exceeds 3300000 and sets check, while one saved 50 minutes ago (3000000) keeps the
		// stored token.
		long timeBalance=new Date().getTime()-strtime;

		if(timeBalance>fiftyfifve){
			check=true;
		}
		updatetable="googletoken";
		updateService="30";
		// refreshing the accessToken.
		try
		{
			// Without a refresh token, or while the token is younger than 55 minutes, the
			// decrypted stored access token is used as is.
			if(refToken != null && check)
			{
				String url="https://login.microsoftonline.com/common/oauth2/v2.0/token";
				HttpClient hc=new HttpClient(url);
				hc.setHeader("Content-Type", "application/x-www-form-urlencoded");
				hc.doPost();
				// Form body for the refresh-token grant; the redirect URI, client secret and
				// refresh token are URL-encoded, while the client id is sent as stored.
				hc.setRequestBody("client_id="+CLIENT_ID+"&redirect_uri="+URLEncoder.encode(skydriveReturnURI, StandardCharsets.UTF_8)+"&client_secret="+URLEncoder.encode(CLIENT_SECRET, StandardCharsets.UTF_8)+"&grant_type=refresh_token&scope=offline_access%20user.read%20mail.read%20Files.ReadWrite.All&refresh_token="+URLEncoder.encode(refToken, StandardCharsets.UTF_8));
				InputStream is=hc.post();

				BufferedReader inputt = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				String line;
				while((line = inputt.readLine())!=null)
				{
					s.append(line);
				}
				JSONObject jor=new JSONObject(s.toString());
				// A reply without access_token throws a JSONException, which only the generic
				// catch handles.
				accToken=""+jor.get("access_token");
				// updating the saved accessToken in the DB.
				if(updatetable != null && updatetable.equals("googletoken"))
				{
					// updatetable is set just above, so every successful refresh saves the new
					// access token here along with the unchanged refresh token.
					new ConnectionUtil().getUserWidget("ZROP").updategoogleaccesstoken(ZUID,refToken,updateService,accToken);
				}
			}
			// Writer for the JSON results; download mode writes to the output stream instead.
			PrintWriter out = response.getWriter();

			//based on the mode the required function will be called.
			if("upload".equals(mode)){
				// uploading the file to skydrive.
				JSONObject ujo=uploadToSky(accToken,isProxy,ZUID);
				out.print(ujo.toString());  
			}
			else if("show".equals(mode)){
				//listing the files and folders under the root folder
				JSONArray ja=getFolderId(accToken,isProxy,ZUID,fileExtnList);
				out.print(ja.toString()); 
			}
			else if("getFiles".equals(mode)) {
				//listing the files inside the respective folader with the help of folderId
				JSONArray ja=getListOfFiles(accToken,isProxy,fId,ZUID,fileExtnList);
				out.print(ja);
			}
			else if("download".equals(mode)) {
				//downloading the desired file.
				String url = "https://graph.microsoft.com/v1.0/me/drive/items/"+encodePathSegment(fId)+"/content";
				// The item id is percent-encoded as a single path segment, and the returned body
				// is copied straight to the client in chunks of up to 10000000 bytes.
				TargetURL targetURL = new TargetURL(url, TargetURL.Method.GET);
			        // The header value is the access token itself, without a Bearer prefix.
			        targetURL.addHeader("Authorization", accToken, true, false);
			        targetURL.execute();
				ServletOutputStream outs = response.getOutputStream();

				InputStream dis = targetURL.getResponseStream();
				byte []buf=new byte[10000000];
				int len;
				while( (len=dis.read(buf,0,10000000)) != -1){
					outs.write(buf,0,len);
				}
				outs.close();
				outs.flush();
				dis.close();
			}
			else if("createFolder".equals(mode)) {
				//creating the folder under the given folder id.
				JSONObject jo=createFolderSkydrive(accToken,isProxy,docName,fId);
				out.print(jo.toString());
			}
		}
		catch(NullPointerException e)
		{
			PrintWriter out = response.getWriter();
			e.printStackTrace();
			ejo.put("error","Null Pointer Exception");
			// Exception messages are JSON-escaped before they go into the reply.
			ejo.put("errorMessage", StringEscapeUtils.escapeJson(e.getMessage()));
			out.print(ejo);
		}
		catch(FileNotFoundException e) 
		{
			PrintWriter out = response.getWriter();
			e.printStackTrace();
			ejo.put("message","File Not Found");
			ejo.put("errorMessage", StringEscapeUtils.escapeJson(e.getMessage()));
			out.print(ejo);
		}
		catch(ConnectException e)
		{
			PrintWriter out = response.getWriter();
			e.printStackTrace();
			ejo.put("message","Connection timeout");
			ejo.put("errorMessage", StringEscapeUtils.escapeJson(e.getMessage()));
			out.print(ejo);
		}
		catch(SSLHandshakeException e)
		{
			PrintWriter out = response.getWriter();
			ejo.put("message","Unauthorised");
			e.printStackTrace();
			ejo.put("errorMessage", StringEscapeUtils.escapeJson(e.getMessage()));
			out.print(ejo);
		}
		catch(IOException e)
		{
			// FileNotFoundException, ConnectException and SSLHandshakeException are IOException
			// subclasses caught above, so only the remaining I/O failures reach this block and
			// revoke the stored token.
			PrintWriter out = response.getWriter();
			e.printStackTrace();
			ejo.put("errorCode","400");
			ejo.put("message","Unauthorised");
			ejo.put("errorMessage", StringEscapeUtils.escapeJson(e.getMessage()));
			uw.revokeGoogleTokenForUser(ZUID,"30");
			out.print(ejo);
		}
		catch (Exception e) {
			PrintWriter out = response.getWriter();
			e.printStackTrace();
			ejo.put("errorMessage", StringEscapeUtils.escapeJson(e.getMessage()));
			out.print(ejo);
		}
		// The response is written directly, so no forward is returned.
		return null;
	}

	//uploading the file to skydrive.
	public static org.json.JSONObject uploadToSky(String accToken,boolean isProxy, String ZUID)throws Exception
	{
		// Uploads a fixed local file as the multipart part "file", with the access token in the
		// query string, and returns the service's JSON reply or an error object.
		StringBuilder s = new StringBuilder();
		UserWidget uw=new ConnectionUtil().getUserWidget("ZROP");
		// The file is opened before the try, so a missing file is thrown to the caller, where
		// executeAndGet reports it as File Not Found; the finally block does not run in that case.
		FileInputStream fip = new FileInputStream("C:/Users/sampleuser/Desktop/HelloWorld.txt");
		String url = "https://apis.live.net/v5.0/me/skydrive/files?access_token="+URLEncoder.encode(accToken ,StandardCharsets.UTF_8);		
		org.json.JSONObject jo=new org.json.JSONObject();
		try{
			HttpClient hc = new HttpClient(url);
			hc.setHeader("Content-Type", "multipart/form-data");
			hc.doMultiPart();
			hc.setParameter("file", "HelloWorld.txt", null, fip);
			InputStream is=hc.post();
			BufferedReader input = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while( (line = input.readLine()) != null)
			{
				s.append(line);
			}
 			jo=new org.json.JSONObject(s.toString());
		}  catch(FileNotFoundException e) {
			e.printStackTrace();
			jo.put("message","File Not Found");
			jo.put("errorMessage",e.getMessage());
			return jo;
		} catch(ConnectException e) {
			e.printStackTrace();
			jo.put("message","Connection timeout");
			jo.put("errorMessage",e.getMessage());
			return jo;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			jo.put("errorCode","400");
			jo.put("message","Unauthorised");
			jo.put("errorMessage",e.getMessage());
			// As in executeAndGet, an I/O failure not caught above revokes the stored token.
			uw.revokeGoogleTokenForUser(ZUID,"30");
			return jo;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			jo.put("errorMessage",e.getMessage());
			return jo;
		}
		finally{
			// Closes the local file on every path through the try, including the early returns in
			// the catch blocks.
			if(fip!=null){
				fip.close();
			}
		}
		return jo;
	}

	//getting the root folder id and listing its contents.
	public static JSONArray getFolderId(String accToken, boolean isProxy, String ZUID, String fileExtnList)throws Exception
	{
		// Two requests: the first reads the drive's root item to get its id, and getListOfFiles
		// then lists that folder's children. The result is either that listing or a one-element
		// array holding an error object.
		org.json.JSONObject jo=new org.json.JSONObject();
		JSONArray ja=new JSONArray();
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");
		String url = "https://graph.microsoft.com/v1.0/me/drive/root";
		try
		{
			TargetURL targetURL = new TargetURL(url, TargetURL.Method.GET);
		        targetURL.addHeader("Authorization", accToken, true, false);
		        targetURL.execute();
			String s = targetURL.getResponseAsString();
			jo = new org.json.JSONObject(s);
			// A reply without id throws a JSONException, which the generic catch turns into the
			// error element.
			String folderId = jo.get("id").toString();
			//calling the getListOfFiles() method to list all the files and folders under the specified folderId.
			ja = getListOfFiles(accToken,isProxy,folderId,ZUID,fileExtnList);
		}
		catch(FileNotFoundException e) 
		{
			e.printStackTrace();
			jo.put("message","File Not Found");
			jo.put("errorMessage",e.getMessage());
			ja.put(jo);
		}
		catch(ConnectException e) 
		{
			e.printStackTrace();
			jo.put("message","Connection timeout");
			jo.put("errorMessage",e.getMessage());
			ja.put(jo);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			jo.put("errorCode","400");
			jo.put("message","Unauthorised");
			jo.put("errorMessage",e.getMessage());
			uw.revokeGoogleTokenForUser(ZUID,"30");
			ja.put(jo);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			jo.put("errorMessage",e.getMessage());
			ja.put(jo);
		}
		return ja;
	}

	//listing all the files and folder under  specified folderId.
	public static JSONArray getListOfFiles(String accToken, boolean isProxy, String folderId, String ZUID, String fileExtnList)throws Exception
	{
		List<String> fileExtensionsList = new ArrayList<>();  		// the comma seperated extensions are converted to a list of strings.
		// With an absent or empty filter the list stays empty and every item is kept below.
		if(fileExtnList != null && ! fileExtnList.isEmpty()){
			fileExtensionsList = Arrays.asList(fileExtnList.split(","));
		}
		org.json.JSONObject jo = new org.json.JSONObject();
		JSONArray ja1=new JSONArray();
		StringBuilder s= new StringBuilder();
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");
		String url = "https://graph.microsoft.com/v1.0/me/drive/items/"+encodePathSegment(folderId)+"/children";
		try
		{
			TargetURL targetURL = new TargetURL(url, TargetURL.Method.GET);
		        targetURL.addHeader("Authorization", accToken, true, false);
		        targetURL.execute();
			InputStream is=targetURL.getResponseStream();
			BufferedReader input = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line = null;
			while((line = input.readLine())!= null)
			{
				// A line holding a name field is rebuilt before parsing. The text between the
				// first colon and the next colon or comma is kept, its quotes are removed and its
				// spaces become asterisks. For example, "name": "My File.txt", gives  My File.txt,
				// then *My*File.txt, so names reach the caller with asterisks instead of spaces.
				if(line.contains(" \"name\":"))
				{
					String []dname=line.split(":");
					String []namval=dname[1].split(",");
					String c = namval[0].replaceAll("\"", "");
					String name = c.replaceAll(" ", "*");
					name = "\""+name+"\"";
					line=dname[0]+": "+name+",";
				}
				// Lines are joined without newlines and then parsed as one JSON object.
				s.append(line);
			}
			jo = new org.json.JSONObject(s.toString());
			// value holds the folder's child items.
			JSONArray ja = jo.getJSONArray("value");
			int a = ja.length();
			for (int i = 0; i < a; i++) 
			{
				org.json.JSONObject jo1 = ja.getJSONObject(i);
				// An item counts as a file only if it has a file property; anything else is
				// treated as a folder, and with a filter set, folders are always kept.
				String type = jo1.has("file") ? "file" : "folder";
				if(fileExtnList != null && ! fileExtnList.isEmpty())
				{
					if( !type.equals("folder")) 
					{
						String fileName = jo1.getString("name");
						// The extension is the text after the last dot, lower-cased; for example,
						// Report.PDF gives pdf and is kept for the filter pdf,docx. A name with no
						// dot yields the whole name. Entries are compared exactly as split, so
						// spaces or capitals in the filter prevent a match.
						String fileExtension = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
						if(fileExtensionsList.contains(fileExtension)) {
							ja1.put(jo1);
						}
					}
					else
					{
						ja1.put(jo1);
					}
				}
				else
				{
					ja1.put(jo1);
				}
			}
		}
		catch(FileNotFoundException e) 
		{
			e.printStackTrace();
			jo.put("message","File Not Found");
			jo.put("errorMessage",e.getMessage());
			ja1.put(jo);
		}
		catch(ConnectException e) 
		{
			e.printStackTrace();
			jo.put("message","Connection timeout");
			jo.put("errorMessage",e.getMessage());
			ja1.put(jo);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			jo.put("errorCode","400");
			jo.put("message","Unauthorised");
			jo.put("errorMessage",e.getMessage());
			// Same revocation rule as in executeAndGet.
			uw.revokeGoogleTokenForUser(ZUID,"30");
			ja1.put(jo);
		}
		catch (Exception e) {
			e.printStackTrace();
			jo.put("errorMessage",e.getMessage());
			ja1.put(jo);
		}
		return ja1;
	}

	// downloading the desired file.
	public static org.json.JSONObject getFileFromFolder(String url,HttpServletResponse response,boolean isProxy,String docName, String ZUID)throws Exception
	{
		// Copies the body fetched from url to the servlet response as an attachment named docName,
		// with the content type reported by the client. It returns an empty object on success and
		// a filled error object on failure.
		org.json.JSONObject jo=new org.json.JSONObject();
		ServletOutputStream outs = response.getOutputStream();
		UserWidget uw=new ConnectionUtil().getUserWidget("ZROP");
		try{
			HttpClient hc = new HttpClient(url);
			response.setHeader("Content-Disposition","attachment; filename="+docName);
			response.setContentType(hc.getContentType());
			InputStream is=hc.post();
			byte []buf=new byte[10000000];
			int len;
			while( (len=is.read(buf,0,10000000)) != -1){
				outs.write(buf,0,len);
			}
			outs.close();
			outs.flush();
			is.close();
		}
		catch(FileNotFoundException e) 	{
			e.printStackTrace();
			jo.put("message","File Not Found");
			jo.put("errorMessage",e.getMessage());
		}
		catch(ConnectException e){
			e.printStackTrace();
			jo.put("message","Connection timeout");
			jo.put("errorMessage",e.getMessage());
		}
		catch(IOException e)
		{
			e.printStackTrace();
			jo.put("errorCode","400");
			jo.put("message","Unauthorised");
			jo.put("errorMessage",e.getMessage());
			// Same revocation rule as the other helpers.
			uw.revokeGoogleTokenForUser(ZUID,"30");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			jo.put("errorMessage",e.getMessage());
		}
		return jo;
	}

	// creating the folder in OneDrive.
	public static org.json.JSONObject createFolderSkydrive(String accToken,boolean isProxy,String name,String folderId)throws Exception
	{
		// Posts the new folder's name to the given folder, or to the drive root when folderId is
		// null or empty, and returns the service's reply parsed as JSON.
		org.json.JSONObject jo=new org.json.JSONObject();
		StringBuilder s = new StringBuilder();
		String url="";
		if(folderId != null && ! folderId.isEmpty()){
			url = "https://apis.live.net/v5.0/"+encodePathSegment(folderId);
		}
		else{
			url="https://apis.live.net/v5.0/me/skydrive";
		}
		HttpClient hc=new HttpClient(url);
		try{
			hc.setHeader("Authorization", "Bearer "+accToken);
			hc.setHeader("Content-Type", "application/json");
			hc.doPost();
			// single quotes are escaped since the name is placed in a single quoted value
			hc.setRequestBody("{'name' : '"+String.valueOf(name).replace("'", "\\'")+"'}");
			InputStream is=hc.post();
			BufferedReader input = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			String line;
			while( (line = input.readLine()) != null)
			{
				s.append(line);
			}
			jo = new org.json.JSONObject(s.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			jo.put("error",e.getMessage());
		}
		return jo;
	}

	/**
	 * Form-encodes a value for use as one URL path segment. URLEncoder turns spaces into +, which
	 * are then changed to %20, while a literal + is already encoded as %2B and stays that way. For
	 * example, "a b/c" becomes a%20b%2Fc, and null becomes the text null.
	 */
	private static String encodePathSegment(String value)
	{
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static void main(String[] args) {


	}

}
