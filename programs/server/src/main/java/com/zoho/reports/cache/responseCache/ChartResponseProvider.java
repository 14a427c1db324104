package com.zoho.reports.cache.responseCache;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.util.MashupImageServlet;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Response of a chart view: the chart JSON of the view (OBJID) as saved, with its legend and
 * filter criteria, drawn at the asked size (WIDTH and HEIGHT, 600 by 500 when not asked).
 */
public class ChartResponseProvider extends ResponseProvider {

	public ChartResponseProvider(ZDBRequest req, HttpServletResponse response, boolean isPregen, ViewContext viewCtx)
	{
		// The chart JSON is built from the request alone; the view context is not needed for it.
		super(req, response, isPregen);
	}

	@Override
	public void setObjID(Long objID)
	{
		this.objId = objID;
	}

	@Override
	public void preProcess() throws Exception
	{
		if(objId == null)
		{
			objId = req.getRequiredLongParam("OBJID");
		}
	}

	@Override
	public JSONObject getResponseFromDB() throws Exception
	{
		DataObject data = ZDBMetaDataFetchUtil.getDOForAnalysis(req, objId);
		ZADOParser.addLegendNDFCrRows(data, objId, req);
		int width = req.getIntParam("WIDTH", 600);
		int height = req.getIntParam("HEIGHT", 500);
		return MashupImageServlet.getJsonData(req, objId, width, height, false, false, false, false, false, data, null);
	}

	@Override
	public void postProcess(JSONObject respObj) throws Exception
	{
		// The chart JSON is complete as built (or as cached); nothing is added to it.
	}

	@Override
	public void setHeaders()
	{
		ZDBReportClientAPIUtil.setCacheControlHeaders(response, "application/json; charset=UTF-8", "no-cache", "no-cache", 0);
	}

	@Override
	public void setJsonContentType()
	{
		ZDBReportClientAPIUtil.setJSONContentType(response, "CHARTVIEW.txt");
	}
}
