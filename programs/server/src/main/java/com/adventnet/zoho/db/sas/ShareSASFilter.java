/*
 * Servlet filter that sets up per-request context before the rest of the chain runs. It forces
 * UTF-8 decoding, resolves the request's ZASolution and makes it current, optionally signs the
 * caller in from a zrauthkey parameter, and runs suite and solution org handling. Failures in the
 * sign-in and org handling are logged and do not block the request. The current solution is
 * removed in the finally block whether or not the chain throws.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRAuthKeyAPI;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZRSuite;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShareSASFilter implements Filter
{

    public static Logger logger = Logger.getLogger(ShareSASFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        // The encoding has to be set before the first parameter is read, such as the zrauthkey
        // lookup below, or the container ignores it.
        servletRequest.setCharacterEncoding("UTF-8");

        try
        {
            HttpServletRequest httpServletReq = (HttpServletRequest) servletRequest;
            ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(httpServletReq);
            ZASolutionUtil.setCurrentZASolution(zaSolution);
            
            // Handling zrauthkey for external authentication by setting the User
			try 
            {
				String key = servletRequest.getParameter("zrauthkey");
                if (key != null) 
                {
                    // A key that resolves to no user leaves the current user unchanged.
                    Long zuId = ZRAuthKeyAPI.getUserFromZRAuthKey(key, null);
                    if (zuId != null) 
                    {
                        User user = ZDBZIDUtil.getIamUser(zuId);
                        IAMUtil.setCurrentUser(user);
                    }
                }

                // The old suite handler runs only when the setting is exactly "false". An unset
                // setting defaults to "true" and skips it.
                if("false".equals(ZDBGlobalSettings.get("za.suite.handling.new", "true")))
				{
					ZRSuite.handleSuiteOrgOld((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
				}
				
				ZASolutionUtil.handleSolutionOrg((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Exception in ZohoOneHandlerUtil.handleCRMPlus :: " + e.getMessage(), e);
            }

            // This is reached even after a logged failure above, so the chain runs for every
            // request whose chain is non-null.
            if (filterChain != null)
            {
                logger.log(Level.FINEST, "Inside doFilter of ShareSASFilter . The actShared by is {0}");
                filterChain.doFilter(servletRequest, servletResponse);
            }
        }
        finally
        {
            ZASolutionUtil.removeCurrentZASolution();
        }
    }

    @Override
    public void destroy()
    {
    }
}
