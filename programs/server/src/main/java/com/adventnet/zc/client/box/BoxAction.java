/*
 * Handles Box storage for a user whose tokens are stored under service "36": listing a folder,
 * saving a token pair sent by the client, and creating a folder, and it also refreshes the access
 * token for AttachFiles. executeAndGet dispatches on mode and prints the result. getBoxList and
 * createFolder call Box with the stored access token; on a 401 they call getBoxAccessToken, which
 * exchanges the refresh token and saves the new pair through updateToken, then repeat themselves
 * once, guarded by RETRYING. getRole reads the caller's collaboration role on a folder so
 * getBoxList can deny listings per service.
 */
package com.adventnet.zc.client.box;

import com.adventnet.iam.User;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zc.server.user.UserWidget;
import com.adventnet.zc.server.util.ConnectionUtil;
import com.adventnet.zc.server.util.HttpClient;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.mickeyclient.action.Action;
import com.zoho.mickeyclient.action.ActionContext;
import com.zoho.mickeyclient.action.ActionForward;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxAction extends Action
{
	// Set while a call is repeated after a token refresh, so the repeat is made only once
	private static final ThreadLocal<Boolean> RETRYING = new ThreadLocal<Boolean>();

	@Override
	public ActionForward executeAndGet(ActionContext actionContext, HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		String zservice;
		zservice="zreports";
		String mode=request.getParameter("mode");
		String service = request.getParameter("service");
		String folder_name = request.getParameter("folder_name");
		String folder_id = request.getParameter("folder_id");
		String fileExtnList = request.getParameter("fileExtensions");

		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		// The JSON result is sent as a download named test.txt, and noopen asks browsers not to
		// open it in place.
		response.setHeader("Content-Disposition", "attachment; filename=test.txt;");
		response.setHeader("X-Download-Options", "noopen"); 
		User user= ZAAccountsUtil.getCurrentUser();
		if(user==null){
			// Unlike AttachFiles, isczuid is required when there is no session user; without it
			// Long.parseLong(null) throws a NumberFormatException.
			user= ZDBZIDUtil.getIamUser(Long.valueOf(Long.parseLong(request.getParameter("isczuid"))));
		}
		String ZUID = String.valueOf(user.getZUID());
		JSONObject jo = new JSONObject();

		// A missing mode throws a NullPointerException here; an unknown mode prints nothing.
		if(mode.equals("getList")){
			jo = getBoxList(folder_id,service,ZUID,fileExtnList);
			out.print(jo);
		}
		else if("addToken".equals(mode)){									
			String access_Token = request.getParameter("aToken");
			String refresh_Token = request.getParameter("rToken");
			String clientID = request.getParameter("clientID");
			String clientSecret = request.getParameter("clientSecret");
			String ipaddr = request.getRemoteAddr();
			// The caller's remote address is stored with the token pair, and true or false is
			// printed as plain text.
			boolean status = updateToken(access_Token,refresh_Token,"add",ZUID,clientID,clientSecret,ipaddr);
			out.println(status);
		}
		else if("createFolder".equals(mode)){
			jo = createFolder(folder_name,folder_id,ZUID);
			out.print(jo);
		}
		return null;
	}

	/**
	 * The session user takes precedence over czuid. The result is a freshly refreshed access
	 * token, "400" if the token endpoint answered 400, or "401" if no refresh token is stored; any
	 * other failure is rethrown to the caller.
	 */
	public String getBoxAccessToken(String czuid) throws Exception {
		User user= ZAAccountsUtil.getCurrentUser();
		String ZUID="";
		if(user!=null){
			ZUID = String.valueOf(user.getZUID());
		}
		else{
			ZUID=czuid;
		}
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");
		DataObject dataObj = uw.getGoogleaccessTokenForUser(ZUID,"36");
		Row row = dataObj.getRow("GoogleToken");
		String refreshToken = EARUtil.decrypt((String)row.get("GTOKEN"));
		String accessToken = EARUtil.decrypt((String)row.get("ACCESSTOKEN"));
		String CLIENT_BID = EARUtil.decrypt((String)row.get("CLIENT_ID"));
		String CLIENT_BSECRET = EARUtil.decrypt((String)row.get("CLIENT_SECRET"));

		if(refreshToken!=null){																	
			CLIENT_BID=URLEncoder.encode(CLIENT_BID,"UTF-8");
			CLIENT_BSECRET=URLEncoder.encode(CLIENT_BSECRET,"UTF-8");
			refreshToken=URLEncoder.encode(refreshToken,"UTF-8");
			String grant_type = URLEncoder.encode("refresh_token","UTF-8");

			String url = "https://www.box.com/api/oauth2/token";	
			JSONObject jo = new JSONObject();	
			HttpClient hc= new HttpClient(url);

			try{
				// Switches the client to POST before the form parameters are set.
				hc.doPost();
				hc.setParameter("refresh_token",refreshToken);			
				hc.setParameter("client_id",CLIENT_BID );	
				hc.setParameter("client_secret",CLIENT_BSECRET);
				hc.setParameter("grant_type",grant_type );		
				InputStream is = hc.post();
				BufferedReader input= new BufferedReader(new InputStreamReader(is,"UTF-8"));	
				String line = null;
				String s="";
				while ((line = input.readLine()) != null) 
				{
					s=s+line;
				}
				input.close();
				jo = new JSONObject(s);
				accessToken = jo.getString("access_token");
				// Both the new access token and the new refresh token from the reply are stored,
				// so the next refresh uses the latest pair.
				refreshToken = jo.getString("refresh_token");
				updateToken(accessToken,refreshToken,"update",ZUID,CLIENT_BID,CLIENT_BSECRET,"");
			}
			catch(Exception e) { 
				e.printStackTrace();
				// The HTTP code is read from the failed client; only a 400 becomes a sentinel, so
				// a network error or another status propagates as the original exception.
				int response_code = hc.getResponseCode();
				if(response_code == 400){
					accessToken = "400";
				}
				else {
					throw e;
				}
			}
		} 
		else {
			accessToken = "401";
		}
		return accessToken;
	}

	/**
	 * The root folder "0" is never restricted. Otherwise, the uploader service is denied for
	 * viewer or previewer, and the picker service for previewer, uploader or "previewer uploader".
	 * An empty role, from a folder with no collaborations or a failed lookup, passes both checks.
	 */
	private JSONObject getBoxList(String folder_id,String service,String ZUID,String fileExtnList) throws Exception{
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");
		DataObject dataObj = uw.getGoogleaccessTokenForUser(ZUID,"36");
		Row row = dataObj.getRow("GoogleToken");
		String accessToken = EARUtil.decrypt((String)row.get("ACCESSTOKEN"));
		JSONObject jo = new JSONObject();
		String role = getRole(folder_id,ZUID);	
		List<String> fileExtensionsList = new ArrayList<String>();
		
		if(fileExtnList != null && !fileExtnList.equals("")) {
			// The list is split on commas as given, with no trimming or lower-casing, while each
			// file's extension is lower-cased before the lookup.
			fileExtensionsList = Arrays.asList(fileExtnList.split(","));
		}
		
		if(!folder_id.equals("0") && service.equals("uploader") && (role.equals("viewer") || role.equals("previewer"))){
			jo.put("message","Permission Denied"); 
		}
		else if(!folder_id.equals("0") && service.equals("picker") && (role.equals("previewer") || role.equals("uploader") || role.equals("previewer uploader"))){
			jo.put("message","Permission Denied"); 
		}
		else{
			// Only one page is requested: at most 1000 entries starting at offset 0.
			String url ="https://api.box.com/2.0/folders/"+folder_id+"?limit=1000&offset=0 ";
			HttpClient hc= new HttpClient(url);

		try{
			hc.setHeader("Authorization","Bearer "+accessToken);
			InputStream is = hc.post();
			BufferedReader input= new BufferedReader(new InputStreamReader(is,"UTF-8"));	
			String line = null;
			String s="";
			while ((line = input.readLine()) != null) 
			{
				s=s+line;
			}
			input.close();

		    JSONObject boxList = new JSONObject(s);
 			JSONArray entriesList = boxList.getJSONObject("item_collection").getJSONArray("entries");
			JSONArray jaFinal = new JSONArray();
 			jo.put("parentFolderId", boxList.get("id"));
					
			for(int i=0;i<entriesList.length();i++){
				JSONObject j = entriesList.getJSONObject(i);
				JSONObject jbLoop = new JSONObject();
				String fileName = j.getString("name");
				String type = j.getString("type");
				if(fileExtnList != null && !fileExtnList.equals("")) {
					// Folders skip the extension filter and are always listed.
					if(type != null && !type.equals("folder")) {
						// The text after the last dot is taken, so "Q1.Final.CSV" gives "csv"; a
						// name with no dot gives the whole name lower-cased.
						String fileExtension = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
						if(fileExtensionsList.contains(fileExtension)) {
							// Names are HTML-encoded before they are returned.
							jbLoop.put("name", IAMEncoder.encodeHTML(fileName));
							jbLoop.put("type", j.getString("type"));
							jbLoop.put("id", j.getString("id"));
							jaFinal.put(jbLoop);
						}
					}
					else {
						jbLoop.put("name", IAMEncoder.encodeHTML(fileName));
						jbLoop.put("type", j.getString("type"));
						jbLoop.put("id", j.getString("id"));
						jaFinal.put(jbLoop);
					}
				}
				else {
					jbLoop.put("name", IAMEncoder.encodeHTML(fileName));
					jbLoop.put("type", j.getString("type"));
					jbLoop.put("id", j.getString("id"));
					jaFinal.put(jbLoop);
				}

			}
			jo.put("entries",jaFinal);
		}
		catch(Exception e) {
			e.printStackTrace();
			int code = hc.getResponseCode();
			// The first 401 refreshes the token and retries once; a 401 during the retry is
			// reported as error "401". Any other code leaves jo as built so far, with no error
			// key.
			if (code == 401 && RETRYING.get() == null) {
				String token = getBoxAccessToken(ZUID);
				// When getBoxAccessToken returns one of its sentinels, that sentinel is reported
				// as the error instead of retrying.
				if(token != "401" && token != "400"){							 				
					RETRYING.set(Boolean.TRUE);
					try {
						jo = getBoxList(folder_id,service,ZUID,fileExtnList);
					} finally {
						RETRYING.remove();
					}
				}
				else{
					jo.put("error",token);
				}
			}
			else if (code == 401) {
				jo.put("error","401");
			}
		}
	  }
		return jo;
	}

	/**
	 * Mode update replaces the stored pair, and mode add creates a record with the client
	 * credentials and address; any other mode returns false without a call.
	 */
	private boolean updateToken(String access_Token,String refresh_Token,String mode,String ZUID,String clientID,String client_Secret,String ipaddr) throws Exception{
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");
		boolean status = false;
		if(mode.equals("update")){
			status =  uw.updategoogleaccesstoken(ZUID, refresh_Token,"36",access_Token);
		}
		else if(mode.equals("add")){
			status = uw.addGoogleTokenWitAccessToken(ZUID, refresh_Token,"36",access_Token,ipaddr,clientID,client_Secret);
		}
		return status;
	}    

	private JSONObject createFolder(String folder_name,String parent_folder_id,String ZUID) throws Exception{
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");	
		// The access token is read from the JSON form of the service "36" record, unlike the
		// decrypted row used by the other methods.
		JSONObject tokenDB = new JSONObject(uw.getGoogleTokenForUser(ZUID,"36"));
		String accessToken = tokenDB.getString("accessToken");
		JSONObject jo = new JSONObject();

		String url = "https://api.box.com/2.0/folders";
		HttpClient hc= new HttpClient(url);

		try{
			hc.setHeader("Authorization","Bearer "+accessToken);
			hc.doPost();
			// Sends {"name": folder_name, "parent": {"id": parent_folder_id}} as the request body.
			hc.setRequestBody(new JSONObject().put("name", folder_name).put("parent", new JSONObject().put("id", parent_folder_id)).toString());
			
			InputStream is = hc.post();
			BufferedReader input= new BufferedReader(new InputStreamReader(is,"UTF-8"));	
			String line = null;
			String s="";
			while ((line = input.readLine()) != null) 
			{
				s=s+line;
			}
			input.close();
			// Success is reported once the reply has been read in full; its content is not
			// returned.
			jo.put("result","success");
		}
		catch(Exception e){
			e.printStackTrace();
			int code = hc.getResponseCode();
			if (code == 401 && RETRYING.get() == null) {
				String token = getBoxAccessToken(ZUID);
				if(token != "401" && token != "400"){					 				
					RETRYING.set(Boolean.TRUE);
					try {
						jo = createFolder(folder_name,parent_folder_id,ZUID);
					} finally {
						RETRYING.remove();
					}
				}
				else{
					jo.put("error",token);
				}
			}
			else if (code == 401) {
				jo.put("error","401");
			}
		}

		return jo;
	}


	/**
	 * Returns the role of the first collaboration entry on the folder, or an empty string when
	 * there are none or any step fails, which getBoxList treats as unrestricted.
	 */
	private String getRole(String folder_id,String ZUID)throws Exception{
		UserWidget uw = new ConnectionUtil().getUserWidget("ZROP");
		DataObject dataObj = uw.getGoogleaccessTokenForUser(ZUID,"36");
		Row row = dataObj.getRow("GoogleToken");
		String accessToken = EARUtil.decrypt((String)row.get("ACCESSTOKEN"));
		String role = "";
		JSONObject collaborations = new JSONObject();
		String roleUrl = "https://api.box.com/2.0/folders/"+folder_id+"/collaborations";
		HttpClient hc= new HttpClient(roleUrl);	
		try{
			hc.setHeader("Authorization","Bearer "+accessToken);
			InputStream is = hc.post();
			BufferedReader input= new BufferedReader(new InputStreamReader(is,"UTF-8"));	
			String line = null;
			String s="";
			while ((line = input.readLine()) != null) 
			{
				s=s+line;
			}
			input.close();
			collaborations = new JSONObject(s);
			JSONArray collaborators = collaborations.getJSONArray("entries");
			if(collaborators.length() != 0){
				role = collaborators.getJSONObject(0).getString("role");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			role = ""; 
		}
		return role;

	}
}
