/*
 * Turns featured-sample URLs into redirects. The path after /featuredsamples/ or
 * /reports/featuredsamples/ is looked up as a sample key. A found, non-empty sample DB id
 * redirects to that database's data sheet view; otherwise the user goes to the sample workspace.
 * Matched requests never reach the filter chain, and all other requests pass through unchanged.
 */
package com.adventnet.zoho.db.onpremise.filters;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.sampledb.ZROPSampleDatabases;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZROPViewsampleFilter implements Filter, ZDBSecurityErrorCodes {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest httprequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpresponse = (HttpServletResponse) servletResponse;
    	ZDBRequest req = new ZDBRequestHttpImpl(httprequest);
    	String requestURI = req.getRequestURI();
        String service = null;
        // "/reports/featuredsamples/sales" fails this test and yields "sales" in the next branch.
        // Any deeper path, such as "sales/x", becomes the whole key.
        if(requestURI.startsWith("/featuredsamples/")) {
        	service = requestURI.substring("/featuredsamples/".length());
        }
        else if(requestURI.startsWith("/reports/featuredsamples/")) {
        	service = requestURI.substring("/reports/featuredsamples/".length());
        }

        if(service != null) {
			String contextName = req.getReportsContextName();
			String sampleDBID = ZROPSampleDatabases.getSampleDBIDForKey(service);
			
			if(sampleDBID != null && !sampleDBID.isEmpty()) {
	            // The reports context name is prepended, so the redirect stays within that
	            // context, e.g. contextName + "/ZDBDataSheetView.cc?DBID=" + id.
	            String workspaceURL = contextName + "/ZDBDataSheetView.cc?DBID=" + sampleDBID;
	            httpresponse.sendRedirect(workspaceURL);
			}
			else { // no sample DBID for the key, redirect to the sample workspace
				httpresponse.sendRedirect(contextName + "/workspace/sample");
			}
        }
        else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {

    }
}
