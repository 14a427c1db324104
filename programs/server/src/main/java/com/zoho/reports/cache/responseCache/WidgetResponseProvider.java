package com.zoho.reports.cache.responseCache;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.widget.WidgetUtils;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Response of a widget of a dashboard: the widget's values and settings as JSON. A widget whose
 * config is already loaded (a dashboard export) is given it; else it is read by the widget's id.
 */
public class WidgetResponseProvider extends ResponseProvider {

	private final DataObject savedDao;

	public WidgetResponseProvider(ZDBRequest req, HttpServletResponse response, boolean isPregen, Long parentViewId, DataObject savedDao)
	{
		super(req, response, isPregen);
		this.savedDao = savedDao;
		// A widget is cached per dashboard that shows it.
		this.additionalParams = "PARENTVIEWID=" + parentViewId;
	}

	@Override
	public void setObjID(Long objID)
	{
		this.objId = objID;
	}

	@Override
	public void preProcess() throws Exception
	{
		if(objId == null && savedDao == null)
		{
			objId = req.getRequiredLongParam("OBJID");
		}
	}

	@Override
	public JSONObject getResponseFromDB() throws Exception
	{
		DataObject widgetConfig = savedDao != null ? savedDao : ZDBMetaDataFetchUtil.getDOForAnalysis(req, objId);
		return WidgetUtils.getWidgetData(req, widgetConfig).getExportJSON();
	}

	@Override
	public void postProcess(JSONObject respObj) throws Exception
	{
		// The widget JSON is complete as built (or as cached); nothing is added to it.
	}

	@Override
	public void setHeaders()
	{
		ZDBReportClientAPIUtil.setCacheControlHeaders(response, "application/json; charset=UTF-8", "no-cache", "no-cache", 0);
	}

	@Override
	public void setJsonContentType()
	{
		ZDBReportClientAPIUtil.setJSONContentType(response, "WIDGET.txt");
	}
}
