/*
 * Serves a user's cloud-storage files, choosing the provider from the source parameter. For
 * skydrive it trades the user's stored refresh token (service "30") for an access token at the
 * live.com token endpoint, then either hands it to SkyDriveAction to upload or resolves a direct
 * link and has SkyDriveAction stream the file; failures come back as a JSON object. For box in
 * download mode it gets a token from BoxAction.getBoxAccessToken and copies the file bytes from
 * the Box content endpoint into the response, trying once more after a 401. The user comes from
 * the session, or from isczuid when there is none.
 */
package com.adventnet.zc.client.attachfiles;

import com.adventnet.iam.User;
import com.adventnet.zc.client.box.BoxAction;
import com.adventnet.zc.client.skydrive.SkyDriveAction;
import com.adventnet.zc.server.user.UserWidget;
import com.adventnet.zc.server.util.ConnectionUtil;
import com.adventnet.zc.server.util.HttpClient;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.constants.ZDBConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.mickeyclient.action.Action;
import com.zoho.mickeyclient.action.ActionContext;
import com.zoho.mickeyclient.action.ActionForward;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AttachFiles extends Action
{
	private static final Logger LOGGER = Logger.getLogger(AttachFiles.class.getName());

	public ActionForward executeAndGet(ActionContext actionContext, HttpServletRequest request, HttpServletResponse response) throws ConnectException, NullPointerException, FileNotFoundException, Exception
	{ 
		String category = request.getParameter("source");
		request.getParameter("ticket");
		// Fetched before the provider branches because the skydrive IOException handler uses it to
		// revoke the stored token.
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");
		String zservice = request.getParameter("zservice");
		User user= ZAAccountsUtil.getCurrentUser();
		if(user==null && request.getParameter("isczuid")!=null){
			user= ZDBZIDUtil.getIamUser(Long.valueOf(Long.parseLong(request.getParameter("isczuid"))));
		}
		// If there is no session user and no isczuid parameter, user stays null and this throws a
		// NullPointerException before any provider branch runs.
		String ZUID = String.valueOf(user.getZUID());
		if("skydrive".equals(category)){
			SkyDriveAction sda=new SkyDriveAction();
			String mode=request.getParameter("mode");

			String scheme=request.getScheme();
			String serverName=request.getServerName()+":"+request.getServerPort()+request.getContextPath();
			if(request.getServerPort()==443 || request.getServerPort()==80)
			{
				serverName=request.getServerName()+request.getContextPath();
			}
			String skydriveReturnURI=scheme+"://"+serverName+"/goto.cc";

			String fId=request.getParameter("docId");
			String docName=request.getParameter("docName");
			String url="";
			JSONObject jor;
			InputStream dis=null;
			InputStream is=null;
			HttpClient hc=null,dhc=null;
			boolean isProxy=false;
			BufferedReader inputt=null,input=null;
			String line;
			String s="";
			String refToken="";
			String accToken="";
			JSONObject ejo = new JSONObject();
			String CLIENT_ID=ZDBConstants.dummy_ONEDRIVE_OP_CLIENTID;
			String CLIENT_SECRET=ZDBConstants.dummy_ONEDRIVE_OP_CLIENTSECRET;
			String tokens=new ConnectionUtil().getUserWidget("ZohoConnects").getGoogleTokenForUser(ZUID,"30");
			// A missing token record or a missing refreshToken field both end as an empty string,
			// because URLEncoder.encode throws on null.
			refToken=tokens==null ? null : new JSONObject(tokens).optString("refreshToken",null);
			if(refToken==null){
				refToken="";
			}
			// Every parameter travels in the query string while the POST body stays empty; the
			// secret, redirect URI and refresh token are URL-encoded, but the client id is not.
			url="https://login.live.com/oauth20_token.srf?client_id="+CLIENT_ID+"&client_secret="+URLEncoder.encode(CLIENT_SECRET,"UTF-8")+"&redirect_uri="+URLEncoder.encode(skydriveReturnURI,"UTF-8")+"&grant_type=refresh_token&refresh_token="+URLEncoder.encode(refToken,"UTF-8");

			try{
				hc= new HttpClient(url);
				hc.setHeader("Content-Type","application/x-www-form-urlencoded");
				is= hc.post();
				inputt = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				line = null;
				while ((line = inputt.readLine()) != null) 
				{
					s=s+line;
				}
				jor = new JSONObject(s);
				// Appending "" turns any JSON value into text; a reply without access_token throws
				// a JSONException, which the final Exception handler reports.
				accToken=jor.get("access_token")+"";

				// For any mode other than upload or download, the token is fetched but nothing is
				// written to the response.
				if("upload".equals(mode))
				{
					PrintWriter out= response.getWriter();
					JSONObject ujo=sda.uploadToSky(accToken,isProxy,ZUID);
					out.print(ujo);
				}
				else if("download".equals(mode))
				{
					JSONObject jo1 = null;
					url="";
					s="";
					// The reply is read as JSON and its location field is taken as the direct file
					// link passed on to getFileFromFolder.
					url="https://apis.live.net/v5.0/"+fId+"/content?suppress_redirects=true&access_token="+URLEncoder.encode(accToken,"UTF-8");
					dhc= new HttpClient(url);
					dis = dhc.post();
					input = new BufferedReader(new InputStreamReader(dis,"UTF-8"));
					line = null;
					while ((line = input.readLine()) != null) 
					{
						s=s+line;
					}
					jor = new JSONObject(s);

					String dLink=jor.getString("location");
					jo1 =sda.getFileFromFolder(dLink,response,isProxy,docName,ZUID);
					if(dis!=null){
						dis.close();
					}
					if(input!=null){
						input.close();
					}
				}	
				// The streams are also closed in the finally block; closeQuietly skips nulls and
				// ignores errors, so closing them here as well does no harm.
				if(is!=null){
					is.close();
				}
				if(inputt!=null){
					inputt.close();
				}
			}
			catch(NullPointerException e) {
				PrintWriter out= response.getWriter();
				e.printStackTrace();	 	
				ejo.put("error", "Null Pointer Exception");
				ejo.put("errorMessage", e.getMessage());
				out.print(ejo);	         	
			}
			catch(FileNotFoundException e) {
				PrintWriter out= response.getWriter();
				e.printStackTrace();	 	
				if(zservice!=null && zservice.equals("zreports")){
					// The non-standard status 5404 is set only for zreports callers; other callers
					// get the JSON body alone.
					response.setStatus(5404);						
				}
				ejo.put("message","File Not Found");
				ejo.put("errorMessage", e.getMessage());
				out.print(ejo);
			}
			catch(ConnectException e) {
				PrintWriter out= response.getWriter();
				e.printStackTrace();	 	
				ejo.put("message","Connection timeout");
				ejo.put("errorMessage", e.getMessage());
				out.print(ejo);
			}
			catch(SSLHandshakeException e) {
				PrintWriter out= response.getWriter();
				e.printStackTrace();	 	
				ejo.put("errorMessage", e.getMessage());
				out.print(ejo);
			}
			catch(IOException e) {  
				PrintWriter out= response.getWriter();
				e.printStackTrace();
				// Only a refused token is an authorisation failure: the token request's 400 or 401, or the download's 401
				int code=(dhc!=null ? dhc : hc).getResponseCode();
				boolean unauthorised= code==401 || (dhc==null && code==400);
				if(unauthorised){
					if(zservice!=null && zservice.equals("zreports")){
						response.setStatus(5401);
					}
					// errorCode is "400" even when the HTTP code was 401.
					ejo.put("errorCode","400");
					ejo.put("message","Unauthorised");
				}
				ejo.put("errorMessage", e.getMessage());
				out.print(ejo);
				if(unauthorised){
					// The stored service "30" token is revoked only on an authorisation failure,
					// after the error JSON has been printed.
					uw.revokeGoogleTokenForUser(ZUID, "30");
				}
			}
			catch(Exception e) {
				PrintWriter out= response.getWriter();
				e.printStackTrace();
				ejo.put("errorMessage", e.getMessage());
				out.print(ejo);
			}
			finally {
				IOUtils.closeQuietly(input, dis, inputt, is);
			}
		}
		else if("gdrive".equals(category)){
			LOGGER.log(Level.INFO,"gdrive handling ..");
		}
		else if (category!=null && category.equals("box")) {
			String mode = request.getParameter("mode");
			String docName = request.getParameter("docName");
			String docId = request.getParameter("docId");
			// A box request without a mode parameter throws a NullPointerException here.
			if (mode.equals("download")) {
				BoxAction ba = new BoxAction();
				// The result is used as the bearer token as it is, including the "400" or "401"
				// strings that getBoxAccessToken returns when it cannot refresh.
				String accessToken = ba.getBoxAccessToken(ZUID);
				JSONObject jd = null;
				String url = "";
				String s = "";
				String line = "";
				InputStream dis;
				ServletOutputStream outs = response.getOutputStream();
				url = "https://api.box.com/2.0/files/" + docId + "/content";
				HttpClient dhc = new HttpClient(url);
				try {
					dhc.setHeader("Authorization", "Bearer " + accessToken);
					response.setHeader("Content-Disposition","attachment; filename=" + docName);
					response.setContentType(dhc.getContentType());
					dis = dhc.post();
					// Each chunk is written out as soon as it is read, so the file is relayed
					// without being held whole; the buffer holds up to 10,000,000 bytes per read.
					byte[] buf = new byte[10000000];
					int len;
					while ((len = dis.read(buf, 0, buf.length)) != -1) {
						outs.write(buf, 0, len);
					}
					outs.close();
					outs.flush();
					dis.close();
				} 
				catch(FileNotFoundException e) {	 	
					// On a 404 only zreports callers get status 5404; other callers receive an
					// empty response.
					int code = dhc.getResponseCode();	
					if(code==404){
						if(zservice!=null && zservice.equals("zreports"))
						{
							response.setStatus(5404);
						}
					}
				}
				catch(IOException e){
					e.printStackTrace();
					int code = dhc.getResponseCode();
					// Token expired: fetch a fresh one and retry the download once
					if (code == 401) {
						// The repeat happens once; its handlers only set a status and swallow the
						// exception, so a second 401 ends the request without a body.
						String at = ba.getBoxAccessToken(ZUID);
						url = "https://api.box.com/2.0/files/" + docId + "/content";
						HttpClient adhc = new HttpClient(url);
						try {
							adhc.setHeader("Authorization", "Bearer " + at);
							response.setHeader("Content-Disposition","attachment; filename=" + docName);
							response.setContentType(adhc.getContentType());
							dis = adhc.post();
							byte[] buf = new byte[10000000];
							int len;
							while ((len = dis.read(buf, 0, buf.length)) != -1) {
								outs.write(buf, 0, len);
							}
							outs.close();
							outs.flush();
							dis.close();
						} 
						catch(FileNotFoundException ex){
							int rcode = adhc.getResponseCode();
							if(rcode==404 && zservice!=null && zservice.equals("zreports"))
							{
								response.setStatus(5404);
							}
						}
						catch(IOException ex){
							int rcode = adhc.getResponseCode();
							if(rcode==401 && zservice!=null && zservice.equals("zreports"))
							{
								response.setStatus(5401);
							}
						}
					}
				}	
			}
		}
		// Returning null means no forward; whatever was written to the response is the whole
		// reply.
		return null;
	}
}
