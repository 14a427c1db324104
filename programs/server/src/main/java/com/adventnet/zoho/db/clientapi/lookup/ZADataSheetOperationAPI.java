/*
 * Serves GET requests for the candidate values of a lookup column in a view, handing the query to
 * ZAClientAPIUtil.getLookupColData and wrapping its rows in a localized success response. The
 * caller must hold CANMODIFY on the view, and the workspace, view and column ids from the path are
 * written into the client's parsed config.
 */
package com.adventnet.zoho.db.clientapi.lookup;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.clientapi.ZRClientAPIResponseUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIRequestProperties;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("workspace/{workspaceId}")
public class ZADataSheetOperationAPI implements ZDBReportAPIErrorCodes,ZRAPIRequestProperties {
	/**
	 * Filled per request from the class-level path.
	 */
	@PathParam("workspaceId")
	Long workspaceId;
	
	@GET
	@Path("views/{viewId}/columns/{colId}/data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLookupColData(@Context HttpServletRequest request,@PathParam("viewId")Long tableObjId,@PathParam("colId")Long colId) throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// The permission check on the view comes before the config parameter is parsed.
		if(!ZDBSecurityAPI.isOperationAllowed(tableObjId, req,"CANMODIFY")) {
			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_column_data_view"),"");
		}
		JSONObject config = ZRAPICommonUtil.getJSONConfiguration(req.getParam("config"),false);
		// The path values are put after parsing, so they replace any same-named keys the client
		// sent; offset and search still come from the client config.
		config.put("workspaceId", workspaceId);
		config.put("colId", colId);
		config.put("viewId", tableObjId);
		JSONObject respObj = ZRClientAPIResponseUtil.successResponseTemplate(req,I18NAPI.getValForRequest(req,"zrpt.metadata.lookup.column.data"));
		respObj.put("data",ZAClientAPIUtil.getLookupColData(config, req));
		return ZRAPIResponseUtil.writeSuccessResponseIntoRespObj(req, respObj.toString());
	}
}
