/*
 * Serves data-view requests by dispatching on the required ZDBACTION parameter: ALLOWEDVALPOPUP
 * writes popup data for a column after a permission check, DATAVIEW and SHOWREPORT hand the
 * request to a DataActionResponseProvider through process, and SHEETVIEW writes the design-grid
 * script. Any other action value writes nothing. execute returns null in every case, so Struts
 * forwards nowhere and whatever was written here is the whole response.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.delete.ZDBDiskCleanup;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.redis.RedisQAUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.zoho.reports.cache.responseCache.DataActionResponseProvider;
import com.zoho.reports.cache.responseCache.ResponseProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DataAction extends Action implements ZDBMetaDataConstants, ZDBSecurityConstants, ZDBSecurityErrorCodes, JavaScriptConstants, SQLQueryColConstants, CacheConstants{
	private static final Logger LOGGER = Logger.getLogger(DataAction.class.getName());
	public ActionForward execute(ActionMapping mapping,	ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");
		if(action.equals("ALLOWEDVALPOPUP")){
			Long objId = req.getRequiredLongParam("OBJID");
			// Either CANMODIFY or CANADD on OBJID is enough; with neither, the request fails with
			// NOT_PERMITTED_COMMON carrying the user's full name.
			if(ZDBSecurityAPI.isAnyOperationAllowed(objId, req, new String[] { "CANMODIFY", "CANADD" })){
				ZDBDataAPI.generatePopupData(objId, req.getRequiredLongParam("COLID"), response.getWriter(), req);
			}else{
					throw new ZDBException(NOT_PERMITTED_COMMON, new Object[] { ZDBSecurityAPI.getFullName() },null);
			}
		}
		else if (action.equals("DATAVIEW") || action.equals("SHOWREPORT")) {
			// A missing ISVIEWED reads as false, so the notification cleanup below runs only when
			// the flag is explicitly true.
			boolean isViewed = req.getOptionalBooleanParam("ISVIEWED") != null ? req.getOptionalBooleanParam("ISVIEWED") : false;
			if(isViewed) {
				Long objId = req.getRequiredLongParam("OBJID");
				ZDBDiskCleanup.deleteTemplateNotifyView(objId, req.getZUID());
				LOGGER.log(Level.INFO, "Notification removed for the object id :"+objId);
			}
			// Prepared ahead of process, which builds the response from this same request object.
			RedisQAUtil.initRequest(req);
			process(req,response,false);
			
		}else if (action.equals("SHEETVIEW")) {
			response.getWriter().println(MetaDataAction.getDesignGridJS(req,false));
			ZDBReportClientAPIUtil.setJSONContentType(response, "response.txt");
		}
		return null;
	}
	
	
	/**
	 * Static so it can be reused with any ZDBRequest; OBJTYPE is optional and may be null, and
	 * isPregen is passed to the provider unchanged.
	 */
	public static void process(ZDBRequest req,HttpServletResponse response,boolean isPregen) throws Exception{
		String objType = req.getParameter("OBJTYPE");
		ResponseProvider responseObj = new DataActionResponseProvider(req, response, objType,isPregen);
		responseObj.process();
		
	}
	
	
	
}
