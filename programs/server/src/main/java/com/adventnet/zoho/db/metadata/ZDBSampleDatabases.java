/*
 * View controller for the sample-workspaces page, mirroring the public one except for its title
 * key and redirect target. getTitle puts the same fixed meta markup under META_VIEWDESCRIPTION and
 * returns a localized title that includes the product name. processPreRendering redirects to the
 * /workspace/sample path unless the request carries a true ISNEWURL flag or the response is
 * already committed. It then always hands off to the parent's pre-rendering.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZDBSampleDatabases extends DefaultViewController implements JavaScriptConstants {
	
	public String getTitle(ViewContext vc) throws Exception 
	{
		ZDBRequest req = new ZDBRequestHttpImpl(vc.getRequest());
		// The same fixed meta markup as the public page, stored on the request under the same
		// attribute name.
		String metaTags = "<meta name='keywords' content='online reporting, online reporting application, online bi, online charting, online data visualization, online business intelligence, online analytics, online reports, online database, database reporting, data analysis, web reporting, web charts, web based reports, web bi, crystal reports web, on demand bi, on demand reporting, on demand business intelligence, hosted reports, hosted reporting service, hosted business intelligence, hosted bi, hosted analytics, spreadsheet to database, ad hoc reporting, business intelligence service, reporting tool, saas reporting, saas bi, saas business intelligence, business analytics, import ms access database, information visualization'><meta name='description' content='Zoho Reports is a free Online Reporting and Business Intelligence service. Intuitive drag-and-drop driven interface enables easy reporting and indepth analysis. Supports Data Import/Export, Charts, Pivot Table, Cross Tabs, Table Views, SQL Querying, Sharing & Collaboration, Strong security, Report Embed in Website.'><meta name='abstract' content='Zoho Reports is a free Online Reporting and Business Intelligence service. Intuitive drag-and-drop driven interface enables easy reporting and indepth analysis. Supports Data Import/Export, Charts, Pivot Table, Cross Tabs, Table Views, SQL Querying, Sharing & Collaboration, Strong security, Report Embed in Website.'>";
		vc.getRequest().setAttribute("META_VIEWDESCRIPTION", metaTags);
		ZDBDomainMap dm = req.getDomainMap();
		// Uses the features-sample key, formatted with the product name taken from the domain map.
		return I18NAPI.get(req).f("zrpt.metadata.features_sample", dm.getProductName(req));
	}
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl)throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// This reads the flag from the raw servlet request rather than the wrapper. An absent
		// attribute means false, and a non-Boolean value fails the cast.
		boolean isNewURL = request.getAttribute("ISNEWURL") != null ? ((Boolean)request.getAttribute("ISNEWURL")).booleanValue() : false;
		// Skipping committed responses avoids the IllegalStateException that sendRedirect throws
		// once output is committed.
		if(!isNewURL && !response.isCommitted())
	    {
	    	response.sendRedirect(req.getReportsContextName() + "/workspace/sample");
	    }
		// Runs whether or not a redirect was issued, and its result is returned unchanged.
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}
   
}
