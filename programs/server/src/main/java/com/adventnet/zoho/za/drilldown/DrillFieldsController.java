/*
 * Handles a view event by building drill-field data from the request and writing it straight to
 * the response as JSON, then logging how long that took.
 */
package com.adventnet.zoho.za.drilldown;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DrillFieldsController extends DefaultViewController{

	
	@Override
	public ActionForward processEvent(ViewContext viewCtx,
	HttpServletRequest httpServletrequest,
	HttpServletResponse response, String eventType) throws Exception {
	Logger logger=Logger.getLogger(DrillFieldsController.class.getName());
	long start=System.currentTimeMillis();
	DrillFieldsHandler dfh=new DrillFieldsHandler(httpServletrequest);
	// Sets the content type before the writer is obtained and the body written, so that it takes
	// effect.
	ZDBReportClientAPIUtil.setJSONContentTypeForFilters(response,"drilldata.txt");
	response.getWriter().write(dfh.getTableColJson().toString(1));
	// The elapsed time covers building the handler, producing the JSON and writing it.
	logger.log(Level.INFO," Total Time Taken For Server side Validation = "+(System.currentTimeMillis()-start));
	
	// Returning null means there is no Struts forward, because the response body has already been
	// written.
	return null;
}
}
