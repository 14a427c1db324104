package com.zoho.reports.cache.responseCache;

import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.DataViewController;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.sheet.SheetViewController;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Response of a data view: the grid JSON of a table, query table or report, or of an analysis
 * sheet (pivot, summary view, table chart) when the object type is "AnalysisGrid".
 */
public class DataActionResponseProvider extends ResponseProvider {

	private final String objType;

	public DataActionResponseProvider(ZDBRequest req, HttpServletResponse response, String objType, boolean isPregen)
	{
		super(req, response, isPregen);
		this.objType = objType;
	}

	@Override
	public void setObjID(Long objID)
	{
		this.objId = objID;
	}

	@Override
	public void preProcess() throws Exception
	{
		// A data action request names its view in OBJID; callers that build the JSON alone set it.
		if(objId == null)
		{
			objId = req.getRequiredLongParam("OBJID");
		}
	}

	@Override
	public JSONObject getResponseFromDB() throws Exception
	{
		ZDBGridRequest gridReq = new ZDBGridRequest(req, null);
		// A request that names no type takes the view's own: a chart's, pivot's or summary view's is its analysis sheet.
		if("AnalysisGrid".equalsIgnoreCase(objType) || objType == null && ZDBCacheAPI.getConfig(objId, req) instanceof AnalysisViewConfig)
		{
			// The analysis sheet is drawn from its saved definition, as the exports draw it.
			ZADataReqScanner scanner = new ZADataReqScanner();
			scanner.setDO(ZDBMetaDataFetchUtil.getDOForAnalysis(req, objId));
			return SheetViewController.getDataGridJS(objId, new ZDBGridRequest(req, scanner));
		}
		return DataViewController.getDataGridJS(objId, gridReq);
	}

	@Override
	public void postProcess(JSONObject respObj) throws Exception
	{
		// The grid JSON is complete as built (or as cached); nothing is added to it.
	}

	@Override
	public void setHeaders()
	{
		// The server keeps its own cache of the response; the browser must always ask again.
		ZDBReportClientAPIUtil.setCacheControlHeaders(response, "application/json; charset=UTF-8", "no-cache", "no-cache", 0);
	}

	@Override
	public void setJsonContentType()
	{
		ZDBReportClientAPIUtil.setJSONContentType(response, "DATAVIEW.txt");
	}
}
