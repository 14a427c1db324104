/*
 * Lists, restores and deletes trashed databases, choosing the action from the TASK parameter. GET
 * is passed straight to doPost, so both verbs act the same. Each branch catches its own exceptions
 * and fills one JSON object, which is written as text/json at the end; an unknown or missing-match
 * TASK writes an empty object.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseException;
import com.adventnet.zoho.db.onpremise.settings.ZROPTrashDBUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZROPTrashDBServlet extends HttpServlet {

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException
	{
		JsonObject resultJson = new JsonObject();
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
		String task = zdbRequest.getParam("TASK");
		if(task.equals("GETTRASHEDDBS"))
		{
			try {
		    // Looks up only the trashed databases of the caller's ZUID; the map goes out as a JSON
		    // string under dbList, with its size under noofDbs, and no status field on success.
		    HashMap<String,String> dbAndNameMap = ZROPTrashDBUtil.getTrashedDBList(zdbRequest.getZUID());
		    Gson gson = new Gson();
		    String json = gson.toJson(dbAndNameMap);
		    resultJson.addProperty("dbList", json);
		    resultJson.addProperty("noofDbs", dbAndNameMap.size());
			} catch(Exception ex){
				ex.printStackTrace();
				resultJson.addProperty("status", "error");
				}
		}
		else if(task.equals("RESTOREDB"))  //No I18N
		{
			try {
				ZROPTrashDBUtil.restoreTrashedDBsInTxn(zdbRequest);		    
			    resultJson.addProperty("status", "success");
			    // The message is a localization key, not display text, so the client has to
			    // resolve it.
			    resultJson.addProperty("message", "zrop.restore.db.js.success");
			} catch(ZROPLicenseException licException){
				licException.printStackTrace();
				getJSONForException(licException, resultJson);
			} catch(Exception ex){
				ex.printStackTrace();		    					
				resultJson.addProperty("status", "error");
				resultJson.addProperty("message", "zrop.restore.db.js.failure");
			}
		}
		else if(task.equals("DELETEDB"))  //No I18N
		{
			try {
				ZROPTrashDBUtil.deleteTrashedDB(zdbRequest);
			    resultJson.addProperty("status", "success");
			    resultJson.addProperty("message", "zrop.delete.db.js.success");
			} catch(ZROPLicenseException licException){
				licException.printStackTrace();
				getJSONForException(licException, resultJson);
			} catch(Exception ex){
				ex.printStackTrace();		    					
				resultJson.addProperty("status", "error");
				resultJson.addProperty("message", "zrop.delete.db.js.failure");
			}
		}
		response.setContentType("text/json");
		response.getWriter().println(resultJson);
	}
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req,resp);
	}

	/**
	 * Marks the reply as an error and copies the license exception's reason message and error
	 * code; the restore and delete branches call it.
	 */
	public void getJSONForException(ZROPLicenseException zropLic, JsonObject resJson)
	{
		resJson.addProperty("status", "error");
		resJson.addProperty("message", zropLic.getReason().getMessage());
		resJson.addProperty("errcode", zropLic.getReason().getErrCode());
	}
}
