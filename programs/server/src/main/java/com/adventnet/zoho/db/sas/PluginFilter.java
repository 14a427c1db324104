/*
 * Servlet filter that guards workspace pages opened through a plugin host by confirming with the
 * linked plugin instance that the current user has a live session there. It leaves alone requests
 * that are not on the configured plugin host suffix, that do not target a data sheet or workspace
 * path, or that come from ZUID -20. For the rest, it turns away free-plan admins, reads the
 * instance URL and access token for the domain's org, posts the user's email to the instance's
 * session-check API, and acts on the answer. The proceed flag links the branches to the finally
 * block: any return made while proceed is still true still passes the request down the chain.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.PluginDomainMap;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.servicenow.SNowDBInfo;
import com.zoho.reports.connector.servicenow.SNowErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class PluginFilter implements Filter {

    public static Logger logger = Logger.getLogger(PluginFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Declared outside the try so the catch can tell whether the instance URL had been read
        // before the failure.
        String instance = "";
        // Cleared by every branch that answers the request itself. The finally block passes the
        // request down the chain only while this is true.
        boolean proceed = true;
        try {
            String reqURI = ((HttpServletRequest) servletRequest).getRequestURI();
            ZDBRequest req = new ZDBRequestHttpImpl((HttpServletRequest) servletRequest);
            String serverName = servletRequest.getServerName();
            boolean isPlugin = serverName.endsWith(ZDBGlobalSettings.get("snow.client.portal.plugin.cname","manageengine.com"));
            // Skips the check unless the URI contains /ZDBDataSheetView.cc or /workspace/, and
            // also skips anything ending in /group. For example, /workspace/9/group is not
            // checked.
            if(!(reqURI.contains("/ZDBDataSheetView.cc") || reqURI.contains("/workspace/")) || reqURI.endsWith("/group"))   
            {
                return;
            }
            if(!isPlugin)
            {
                return;
            }
            if(req.getZUID() == -20L)
            {
                return;
            }

            ZDBDomainMap domainMap = ZDBDomainAPI.getDomainMap(serverName);
            Long adminZuid = domainMap.getDMAdminZuId();
            String currentUserEmail = req.getEmailId();
            // Free plans get a message page instead of the requested view. proceed is cleared
            // first so the chain does not run after the forward.
            if(ZDBPaymentAPI.isFreePlan(adminZuid,req))
            {
                proceed = false;
                servletRequest.setAttribute("targetPage","freeUser");
                RequestDispatcher rd = servletRequest.getRequestDispatcher(req.getReportsContextName() + "/plugin/PluginMessages.jsp");
                rd.forward(servletRequest,servletResponse);
                return;
            }

            // Plugin hosts are expected to resolve to a PluginDomainMap. Its INSTANCE entry is the
            // base URL from which every outbound call and redirect below is built.
            PluginDomainMap mp = (PluginDomainMap) domainMap;
            instance = (String) mp.domainMap.get("INSTANCE");
            String url = instance + "/x_manen_analytics_sessionCheck";
            String sql = SQLQueryAPI.getSQLString("fetchDetailsForContacts", new Object[][] {{"INSTANCE", instance}});
            // The lookup runs in the admin's org namespace. Element 1 of the first row is the id
            // that SNowDBInfo uses to supply the bearer token.
            Object[] pluginData = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(domainMap.getDMAdminZuId()).toString()));

            SNowDBInfo info = new SNowDBInfo(((Long) pluginData[1]).longValue());
            JSONObject params = new JSONObject();
            params.put("EMAIL", currentUserEmail);
            TargetURL post = new TargetURL(instance + "/api/x_manen_analytics/update/checkSession", TargetURL.Method.POST);
            post.addHeader("Authorization","Bearer " + info.getAccessToken(),true,false);
            post.addHeader("Content-Type","application/json",true,false);
            StringEntity entity = new StringEntity(params.toString(),ContentType.APPLICATION_JSON);
            post.setEntity(entity);
            // The body holds only the user's email. Any status other than 200 falls through to the
            // signout forward below.
            int status = post.execute();

            if (status == 200) {
                JSONObject resp = post.getResponseAsJSONArray().getJSONObject("result");
                // A success answer carries the instance's userid, which is compared with the id
                // stored earlier for this user.
                if (resp.getString("status").equals("success")) 
                {
                    String pluginUserId = ZDBUserProps.getUserProp("snow.plugin.userid", IAMUtil.getCurrentUser().getZUID());
                    // On the first successful check, the instance's userid is saved in its own
                    // transaction and the request continues, because proceed is still true.
                    if(pluginUserId == null || pluginUserId.equals(""))
                    {
                        ZDBPackageAccessUtil.InvokeInsideTransaction iit = callBackData ->
                                {
                                    ZDBUserProps.updateUserProp("snow.plugin.userid",resp.getString("userid"),IAMUtil.getCurrentUser().getZUID());
                                    return true;
                                };
                        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
                        return;
                    }
               
                    // A different stored id means the signed-in user is not the instance's session
                    // user, so the request is sent to signout.
                    if(!resp.getString("userid").equals(pluginUserId))
                    {
                        proceed = false;
                        RequestDispatcher rd = servletRequest.getRequestDispatcher("/ZDBCustomDomainLogin.ma?ZDBACTION=signout");
                        rd.forward(servletRequest,servletResponse);
                        return;
                    }
                }
                else
                {
                    // Sends the browser to the instance's session-check page with the workspace id
                    // (DBID, or 0 if missing) and the original URI. For example, /workspace/5
                    // becomes destAddress=%2Fworkspace%2F5.
                    proceed = false;
                    Long wsId = req.getLongParam("DBID", 0L);
                    ((HttpServletResponse) servletResponse).sendRedirect(url +"?wsId="+wsId+ "&destAddress=" + URLEncoder.encode(reqURI, "UTF-8"));
                    return;
                }
            }
            else
            {
                proceed = false;
                RequestDispatcher rd = servletRequest.getRequestDispatcher("/ZDBCustomDomainLogin.ma?ZDBACTION=signout");
                rd.forward(servletRequest,servletResponse);
            }
        } catch (Exception e) {
            // Any exception stops the chain. The user is then either sent to re-authenticate or
            // signed out.
            proceed = false;
            if((e instanceof ZDBException) && ((ZDBException) e).isInstanceOf(SNowErrorCodes.SNOW_ACCESS_DENIED))
            {
                logger.log(Level.INFO,"OAuth Credentials Revoked or Expired. Redirecting to servicenow to re-authenticate");
                // If the failure happened before instance was read, there is no URL to redirect
                // to, and the response is left unwritten.
                if(!instance.equals(""))
                {
                    ((HttpServletResponse) servletResponse).sendRedirect(instance + "/x_manen_analytics_reAuth");
                }
            }
            else
            {
                logger.log(Level.INFO, "Failed to check the plugin session");
                RequestDispatcher rd = servletRequest.getRequestDispatcher("/ZDBCustomDomainLogin.ma?ZDBACTION=signout");
                rd.forward(servletRequest,servletResponse);
            }
        } finally {
            if (filterChain != null && proceed) {
                logger.log(Level.FINEST, "Inside doFilter of PluginFilter");
                filterChain.doFilter(servletRequest, servletResponse);
            }
        }
    }

    @Override
    public void destroy() {
    }
}
