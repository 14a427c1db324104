/*
 * View controller for the public-workspaces page. getTitle stores a fixed block of meta markup on
 * the request and returns a localized title that includes the product name. processPreRendering
 * sends the browser to the /workspace/public path unless the request is flagged as a new URL or
 * the response is already committed. It then always runs the parent's pre-rendering as well.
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

public class ZDBPublicDatabases extends DefaultViewController implements JavaScriptConstants {

	public String getTitle(ViewContext vc) throws Exception 
	{
		ZDBRequest req = new ZDBRequestHttpImpl(vc.getRequest());
		// The markup is stored as a request attribute, so code reading META_VIEWDESCRIPTION later
		// in the same request picks it up.
		String metaTags = "<meta name='keywords' content='online reporting, online reporting application, online bi, online charting, online data visualization, online business intelligence, online analytics, online reports, online database, database reporting, data analysis, web reporting, web charts, web based reports, web bi, crystal reports web, on demand bi, on demand reporting, on demand business intelligence, hosted reports, hosted reporting service, hosted business intelligence, hosted bi, hosted analytics, spreadsheet to database, ad hoc reporting, business intelligence service, reporting tool, saas reporting, saas bi, saas business intelligence, business analytics, import ms access database, information visualization'> <meta name='description' content='Zoho Reports is a free Online Reporting and Business Intelligence service. Intuitive drag-and-drop driven interface enables easy reporting and indepth analysis. Supports Data Import/Export, Charts, Pivot Table, Cross Tabs, Table Views, SQL Querying, Sharing & Collaboration, Strong security, Report Embed in Website.'><meta name='abstract' content='Zoho Reports is a free Online Reporting and Business Intelligence service. Intuitive drag-and-drop driven interface enables easy reporting and indepth analysis. Supports Data Import/Export, Charts, Pivot Table, Cross Tabs, Table Views, SQL Querying, Sharing & Collaboration, Strong security, Report Embed in Website.'>";
		vc.getRequest().setAttribute("META_VIEWDESCRIPTION",metaTags);
		ZDBDomainMap dm = req.getDomainMap();
		// The product name comes from the request's domain map and is formatted into the localized
		// message for the public-database key.
		return I18NAPI.get(req).f("zrpt.metadata.public_db",dm.getProductName(req));
	}
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl)throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		// A missing ISNEWURL attribute counts as false. A non-Boolean value would fail the cast
		// with ClassCastException.
		boolean isNewURL = req.getAttribute("ISNEWURL") != null ? ((Boolean)req.getAttribute("ISNEWURL")).booleanValue() : false;
		// The isCommitted check matters because the servlet API throws IllegalStateException when
		// sendRedirect is called on a committed response.
		if(!isNewURL && !response.isCommitted())
	    {
	    	// The target is the reports context name from the wrapper with "/workspace/public"
	    	// appended.
	    	response.sendRedirect(req.getReportsContextName()+"/workspace/public");
	    }
		// The parent is still called after a redirect has been sent, so its result is returned
		// either way.
		return super.processPreRendering(viewCtx,request,response,viewUrl);
	}
}
