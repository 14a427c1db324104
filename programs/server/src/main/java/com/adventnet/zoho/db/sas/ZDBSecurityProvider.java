/*
 * Enforces request-level security for a servlet application by extending DefaultSecurityProvider:
 * isAuthenticationRequired decides whether login is needed, authorize runs a fixed chain of
 * request checks and then dispatches on the rule's app resource to one of the authorizeFor*
 * methods, and the remaining overrides compute upload limits and answer iframe-embedding trust.
 * Both entry points store the rule on the request, bind the current ZASolution to the thread and
 * remove it in a finally block, so the solution is bound only while each method runs. State passes
 * between stages through request attributes such as "_Current_ServiceOrg", "sharedBy" and
 * "NEED_SHAREDBY_ATTR". The casts to ZDBActionRule rely on rules built by getActionRule. Role and
 * user lists come from comma-separated ZDBGlobalSettings values and are matched by exact string
 * comparison.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.ZSecConstants;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZRContextPathHandler;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.DMLoginAction;
import com.adventnet.zoho.db.domain.PluginDomainMap;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.login.ZRCurrentServiceOrg;
import com.adventnet.zoho.db.login.ZRIAMHandler;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.slideshow.ZDBSlideshow;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ZDBSecurityProvider extends DefaultSecurityProvider implements SQLQueryColConstants, ZDBSecurityConstants, ZDBCommonErrorCodes, ZDBSecurityErrorCodes
{
	/**
	 * Parsed once when the class loads. It is null when the property is absent or blank, which
	 * turns off the suffix check in authorize. A property with an empty entry, such as "a,,b",
	 * throws inside parseAndGetEmails during class initialization.
	 */
	private static final String ALLOWED_EMAIL_SUFFICES[]=getAllowEmailSuffices("zdb.allowed.email.suffixes");

	public static final String CURRENT_ORG_FROM_REQ_HEADER="ZReports-Current-Org";
	/**
	 * Nothing in this class assigns it. While it stays null, rules flagged isBetaFeature are not
	 * limited to any email suffix.
	 */
	public static String[] allowedBetaFeatureCustomers=null;
	
	/**
	 * Resolves org or share-mode context, then lets ZDBSecurityUtil.checkNSkipAuthentication end
	 * the decision with "no authentication needed". Only when that check returns true is the
	 * default provider asked. The outer finally removes the thread-bound solution before super is
	 * called, so the base check runs without it.
	 */
	@Override
	public boolean isAuthenticationRequired(HttpServletRequest request, ActionRule rule) 
	{
		try{
		try
		{
			// authorize stores the same attribute again, because it can be called without this
			// method having run first.
			request.setAttribute("__ZDB_ACTIONRULE__",rule);
			ZDBActionRule zRule = (ZDBActionRule)rule;
			ZDBRequestHttpImpl req=new ZDBRequestHttpImpl(request);
	  		ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(request);
      		// Bound per thread. The outer finally removes it on every exit, including the early
      		// return false and every exception path.
      		ZASolutionUtil.setCurrentZASolution(zaSolution);//solution level
			// Share mode is resolved only when setCurrentOrgBasedOnClientInput did not already
			// settle the current org.
			if(!ZRIAMHandler.setCurrentOrgBasedOnClientInput(req)){
				ZRCurrentServiceOrg currentServiceOrg = ZRIAMHandler.setShareMode(request, zRule);
		              if(currentServiceOrg != null)
		              {
		                  request.setAttribute("_Current_ServiceOrg",currentServiceOrg.sharedBy);
		                  request.setAttribute("ZDB_OWNER_ZU_ID", currentServiceOrg.ownerZuid);
		                  
		                  // An absent attribute counts as false. Any value that is present must be
		                  // a Boolean, or the cast fails.
		                  boolean isAuthKeyReq = request.getAttribute("isAuthKeyReq") != null ? (Boolean) request.getAttribute("isAuthKeyReq") : false;
		                  // For public users or auth-key requests, the sharer is copied here, and
		                  // NEED_SHAREDBY_ATTR is set to false. As a result, authorize sets
		                  // sharedBy again only for auth-key requests.
		                  if(ZDBSecurityAPI.isPublicUser() || isAuthKeyReq)
		    			  {
		    	    		  // The ternary keeps a null sharer as null instead of turning it into
		    	    		  // text.
		    	    		  request.setAttribute("sharedBy",currentServiceOrg.sharedBy != null ? currentServiceOrg.sharedBy.toString() : currentServiceOrg.sharedBy);
		    	    		  request.setAttribute("sharedByType",currentServiceOrg.sharedByType);
		    	    		  request.setAttribute("NEED_SHAREDBY_ATTR",false);
		    	    		  Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.INFO,"sharedBy attr set from ZDBSecurityProvider.isAuthenticationRequired :"+currentServiceOrg.sharedBy);
		    			  }
		              }
			}
			// A false result means this rule needs no authentication. Returning false here also
			// skips the default provider's check.
			if(!ZDBSecurityUtil.checkNSkipAuthentication(zRule,request)) return false;
		}
		catch(ZDBException e)
		{
			// ZDBException is rethrown unchanged so that its error code reaches the caller. Every
			// other exception is wrapped in a RuntimeException by the next handler.
			throw e;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		}finally{
			ZASolutionUtil.removeCurrentZASolution();
		}
		
		// Reached only when checkNSkipAuthentication returned true and no exception was thrown.
		return super.isAuthenticationRequired(request,rule);
	}
	
	
	/**
	 * Denial is reported by throwing, never by a return value. The checks run in order: org
	 * context, global email suffixes, beta list, disabled flag, custom-domain rules, suite
	 * handling, trusted IP, the password-protected view gate, and finally the resource-specific
	 * authorizer chosen by getAppResource(). A rule with no app resource passes once the earlier
	 * checks pass.
	 */
	public void authorize(HttpServletRequest request,HttpServletResponse response, ActionRule rule)
	{
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		// Declared outside the try block so that the ZDBException handler can tell whether the
		// request came through a custom or plugin domain.
		boolean isCustomDomain = false;
		try
		{
			request.setAttribute("__ZDB_ACTIONRULE__",rule);
			// Runs before the password-protected forward below, which builds its JSP path from
			// req.getReportsContextName().
			ZRContextPathHandler.setReportsContextName(req);
            ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(request);
      		ZASolutionUtil.setCurrentZASolution(zaSolution);//solution level
			if(!ZRIAMHandler.setCurrentOrgBasedOnClientInput(req)){
				// Unlike isAuthenticationRequired, no rule is passed here. Attributes are set only
				// when a sharer is actually present.
				ZRCurrentServiceOrg currentServiceOrg = ZRIAMHandler.setShareMode(request, null);
				if(currentServiceOrg!= null && currentServiceOrg.sharedBy!=null)
	            {
	                request.setAttribute("_Current_ServiceOrg",currentServiceOrg.sharedBy);
	                request.setAttribute("ZDB_OWNER_ZU_ID", currentServiceOrg.ownerZuid);

	                boolean isAuthKeyReq = request.getAttribute("isAuthKeyReq") != null ? (Boolean) request.getAttribute("isAuthKeyReq") : false;
	                // Defaults to true when isAuthenticationRequired left no marker. That method
	                // marks false only after it has already set sharedBy itself.
	                boolean needSharedByAttr = needSharedByAttr(request);
	                if(needSharedByAttr || isAuthKeyReq )
	    			{
	    				// The enclosing condition guarantees that sharedBy is non-null, so the
	    				// toString branch is always taken.
	    				request.setAttribute("sharedBy",currentServiceOrg.sharedBy != null ? currentServiceOrg.sharedBy.toString() : currentServiceOrg.sharedBy);
	    	    		request.setAttribute("sharedByType",currentServiceOrg.sharedByType);
	    	    		Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.INFO,"sharedBy attr set from ZDBSecurityProvider.authorize :"+currentServiceOrg.sharedBy);
	    			}
	            }
			}

			// This is a global allow list. With throwError set to true, a user whose email matches
			// none of the suffixes is rejected before any rule-specific check runs.
			if(ALLOWED_EMAIL_SUFFICES != null)
			{	    		
				checkIfInAllowedEmailSuffices(ALLOWED_EMAIL_SUFFICES, req.getEmailId(), true, req);
			}
			
			boolean auth = false;
			// Servlet containers apply a character encoding only if the request body has not yet
			// been read. It therefore affects parameter decoding only when no earlier step has
			// read parameters.
			request.setCharacterEncoding("UTF-8");
			ZDBActionRule zRule = (ZDBActionRule)rule;
			String appResource = zRule.getAppResource();

			// The beta restriction needs both the rule flag and a loaded list. It reuses the same
			// suffix matcher and rejects on a miss.
			if(zRule.isBetaFeature && allowedBetaFeatureCustomers != null)
			{
				checkIfInAllowedEmailSuffices(allowedBetaFeatureCustomers, req.getEmailId(), true, req);
			}
			// A disabled rule fails for every user, before any domain or resource check.
			if(zRule.isDisabled)
			{
				throw new ZDBException(ZDBCommonErrorCodes.FEATURE_DISABLED,null,null);
			}

			Map<String, ZDBDomainMap> customDMMaps = ZDBDomainAPI.getCustomDMMaps();
			Map<String, ZDBDomainMap> pluginDMMaps = ZDBDomainAPI.getPluginDMMaps();

			String domainName = req.getDomainName();

			// A domain counts as custom when it is a key in either the custom-domain map or the
			// plugin-domain map.
			isCustomDomain = customDMMaps.containsKey(domainName) || pluginDMMaps.containsKey(domainName);//IS CUSTOM DOMAIN OR PLUGIN DOMAIN
			// This check and the next throw the same nested error. This one rejects ordinary
			// domains for rules allowed only on custom domains. The next one rejects custom
			// domains for rules disabled there.
			if(zRule.isAllowOnlyCustomDomain && !isCustomDomain)
			{
				throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),""}, new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER, null, null));
			}
			if(zRule.isCDomainDisabled && isCustomDomain)
			{
				throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),""}, new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER, null, null));
			}
			// customDomainPermChk then requires the requested workspace or view to belong to this
			// domain.
			if(zRule.isCDomainPermCheck && isCustomDomain){
				customDomainPermChk(req);
			}
			// The setting defaults to "true", so suite handling runs unless the setting is set to
			// something else.
			if("true".equals(ZDBGlobalSettings.get("za.suite.handling.new", "true"))){
				ZRSuite.handleSuiteOrg(request, response);//suite handling
			}
			// Runs for every rule, including rules with no app resource, because it comes before
			// the null-resource return.
			trustedIPAccessCheck(req);
			// Example: "/reports/open-view/123/x" becomes "/open-view/123/x" after replaceFirst,
			// and splitting that on "/" gives "", "open-view", "123", "x", which is 4 parts. A
			// non-empty privatelink parameter also qualifies. VIEWACTION being present skips the
			// gate entirely.
			if(zRule.isPasswordProtected && ((request.getParameter("privatelink") != null && request.getParameter("privatelink").length() > 0) || (request.getRequestURI().contains("open-view") && request.getRequestURI().replaceFirst("/reports", "").split("/").length==4)) && request.getParameter("VIEWACTION") == null){
				// The lambda can only capture effectively final locals, so the flag is copied
				// here.
				final boolean customDomain = isCustomDomain;
				// The check runs inside a new transaction. The callback always returns true, and
				// its result is not read here.
				ZDBPackageAccessUtil.invokeInNewTransaction(realCallBackData -> {
			            // Uses the OBJID parameter if it is present. Otherwise it uses the third
			            // path segment; in the example above, that is "123". The id is also stored
			            // on the request as OBJID.
			            Long objId = Long.parseLong(request.getParameter("OBJID") == null ? request.getRequestURI().replaceFirst("/reports", "").split("/")[2] : request.getParameter("OBJID"));
				boolean isPublicView = ZDBCacheAPI.getConfig(objId,new ZDBRequestHttpImpl(request)).isViewPublic();
				request.setAttribute("OBJID", objId);
				// The password page is shown only when a password is stored (the stored value is
				// not "-1"), this session has not yet authenticated for the view, and the view is
				// not public.
				if(!ZDBSecurityAPI.getPrivateLinkPassword(objId).equals("-1") && !ZDBSecurityAPI.isPrivateLinkSessionAuthenticated(objId, request.getSession().getId()) && !isPublicView)
				{
					boolean showDigest = false;
					// Failure counts are kept in Redis per remote address and view id. A missing
					// key counts as 0 failures.
					String value = RedisAPI.get(RedisConstants.GENERAL, "PASSWORD_PROTECTED_VIEW_"+request.getRemoteAddr()+"_"+objId);
					Integer maxFailCountInt = value != null ? Integer.parseInt(value) : 0;
					Boolean isCaptchaEnabled = ZDBSecurityAPI.isCaptchaEnabledForView(objId);
					int captchaFailureCount = ZDBSecurityAPI.showCaptchaOnFailureCount(objId);
					// The captcha digest is added once failures reach the view's threshold. For
					// example, a threshold of 3 shows the captcha from the third recorded failure
					// onward.
					if(isCaptchaEnabled && maxFailCountInt >= captchaFailureCount){
						showDigest=true;
						request.setAttribute("digest", DMLoginAction.getDigest());
					}
					request.setAttribute("showDigest", showDigest);
					String uri = request.getRequestURI();
					// Requests outside the /reports path, on a non-custom domain, judged not to
					// come from the analytics domain, on an IS_SAS_BUILD build are redirected, and
					// only when a redirect URL comes back. All other requests are forwarded to
					// PasswordProtected.jsp.
					if(!uri.contains("/reports") && !customDomain && APIFactoryProvider.getZRGeneralUtil().checkIfRequestNotFromAnalyticsDomain(req)  && ZDBUtil.IS_SAS_BUILD)
					{
						String redirectURL = APIFactoryProvider.getZRGeneralUtil().redirectToAnalytics(request, response);
						if(redirectURL != null)
						{
							response.sendRedirect(redirectURL);
						}
					}else{
						RequestDispatcher dispatcher = request.getRequestDispatcher(req.getReportsContextName()+"/data/PasswordProtected.jsp");
						dispatcher.forward(request, response);
					}
				}
				return true;
			     }, null);
			}
			if(zRule.isUserDomainProtected)
			{
				String domain = req.getEmailId();
			}
			if(zRule.isUserIpRangeProtected)
			{
				String uIp = request.getRemoteAddr();
			}
			// A rule with no app resource needs no ownership or permission check.
			if(appResource == null)
			{
				return; //No authorization is needed.
			}
			else if(appResource.equals("SERVICE"))
			{
				auth = authorizeForService(req,zRule,false);
			}
			else if(appResource.equals("DB"))
			{
				auth = authorizeForDB(req,zRule,false);
			}
			else if(appResource.equals("DBOBJ"))
			{
				auth = authorizeForDBObj(req,zRule,false);
			}
			else if(appResource.equals("DBOBJS"))
			{
				auth = authorizeForDBObjs(req,zRule,false);
			}
			else if(appResource.equals("TRASHOBJS"))
			{
				auth = authorizeForTrashObjs(req,zRule,false);
			}
			else if(appResource.equals("COL"))
			{
				// The column, DFS-file and service-org authorizers take no parent flag. They read
				// their own parameters directly.
				auth = authorizeForColumn(req,zRule);
			}
			else if(appResource.equals("CONNECTOR"))
			{
				auth = authorizeForConnector(req,zRule,false);
			}
			else if(appResource.equals("DFSFILE"))
			{
				auth = authorizeForDFSFile(req,zRule);
			}
			else if(appResource.equals("SERVICEORG"))
			{
				auth = authorizeForServiceOrg(req,zRule);
			}

			// Any resource type not matched above leaves auth false, so an unrecognised resource
			// is denied along with a failed check.
			if (!auth)
			{
				ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
			}
			// Runs only after authorization has succeeded.
			if(zRule.isNewSchemaReq)
			{
				ZDBServiceOrgAPI.isNAmeSpaceRequired(request);
			}
		}
		catch(ZDBException e)
		{
			// For custom-domain requests, the exception is also stored on the request under this
			// attribute before it is rethrown. getCurrentZASolution is given the request here, so
			// it does not depend on the thread binding removed in finally.
			if(isCustomDomain || ZASolutionUtil.getCurrentZASolution(req).isSolutionCustomDomain()){
				request.setAttribute("zrpt.error.thrown.fromfilter.zdbexception", e);
			}
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		finally{
			// Also runs on the early return taken for a null app resource.
			ZASolutionUtil.removeCurrentZASolution();
		}
	}

	/**
	 * Returns true when the attribute is absent. It returns false only when
	 * isAuthenticationRequired stored false after setting sharedBy itself.
	 */
	private boolean needSharedByAttr(HttpServletRequest request)
	{
		Object needSharedByAttr = request.getAttribute("NEED_SHAREDBY_ATTR");
		return needSharedByAttr == null ? true : (boolean) needSharedByAttr;
	}

	/**
	 * Both the column id and the parent view id are required parameters. Roles are evaluated
	 * against the parent view. For permissions, a failed READ moves on to the next entry, but any
	 * entry other than READ returns false at once. For example, {"READ","X"} with READ denied
	 * returns false when "X" is reached.
	 */
	public boolean authorizeForColumn(ZDBRequestHttpImpl req, ZDBActionRule zRule) throws Exception
	{
		Long colId = req.getRequiredLongParam(zRule.resourceParam);
		Long parentViewId = req.getRequiredLongParam(zRule.resourceDependentParam);
		String[] appRoles = zRule.getAppRoles();
		String[] appPerms = zRule.getAppPermissions();

		if(appRoles!=null)
		{
			Boolean auth = authorizeForRoles(appRoles, parentViewId, zRule, req);
			if(auth != null)
			{
				return auth.booleanValue();
			}
		}
		if(appPerms != null)
		{
			for(String appPerm : appPerms)
			{
			  switch(appPerm)
			  {
				 case "READ":
				 {
                   if(ZDBSecurityAPI.isUserAllowedForColumnPerms(parentViewId,colId,req))
				   	return true;
					break;
				 }
			  	  default: return false;
			  }
			}
		}
		// The fallback runs only when the rule's parent parameter is present. It authorizes the
		// parent view with the parent roles and permissions through authorizeForDBObj.
		Long viewId = req.getOptionalLongParam(zRule.resourceParamParent);
		if(viewId == null)
			return false;

		return authorizeForDBObj(req,zRule,true);
	}

	/**
	 * Owners of the DB or of the trashed object pass without any permission check. If the object
	 * id is optional and absent, the call recurses with parAttr true. That makes the parent
	 * parameter mandatory in getResourceId, so the recursion ends after one level or with a
	 * missing-parameter error.
	 */
	public boolean authorizeForTrashObjs(ZDBRequestHttpImpl req, ZDBActionRule zRule, boolean parAttr) throws Exception
	{
		String[] appPerms = null;
		if(!parAttr)
		{
			appPerms = zRule.getAppPermissions();
		}
		else
		{
			appPerms = zRule.getAppPermissionsParent();
		}

		Long objId = getResourceId(req,zRule,parAttr);
		if(objId == null)
		{
			if(zRule.getAppResourceParent().equals("TRASHOBJS"))
			{
				return authorizeForTrashObjs(req,zRule,true);
			}
			else
			{
				throw new RuntimeException("Wrong configuration. Unknown parent "+zRule.getAppResourceParent());
			}
		}
		ViewConfig vc = ZDBCacheAPI.getTrashConfig(objId,req);
		// Index 6 of viewDet is read as the owning DB id here and in every other lookup in this
		// class.
		Long dbId = (Long)vc.viewDet[6];

		if(ZDBSecurityAPI.isDBOwner(dbId,req))
		{
			return true;
		}

		if (ZDBSecurityAPI.isTrashObjectOwner(objId,req))
		{
			return true;
		}

		if(appPerms == null)
		{
			return false;
		}
		else if(appPerms[0].equals("READWRITE")) 
		{
			return ZDBSecurityAPI.isOperationAllowed(objId,req,"CANADD") || 
					 ZDBSecurityAPI.isOperationAllowed(objId,req,"CANMODIFY") ||
					 ZDBSecurityAPI.isOperationAllowed(objId,req,"CANDELETE") ||
					 ZDBSecurityAPI.isOperationAllowed(objId,req,"CANDELETEALL");
		}

		return false;
	}

	/**
	 * Uses the rule's own roles and permissions, or the parent ones when parAttr is true. An
	 * absent optional object id delegates to the parent DB or DBOBJ authorizer. Roles are checked
	 * before permissions, and only the first permission entry decides.
	 */
	public boolean authorizeForDBObj(ZDBRequestHttpImpl req, ZDBActionRule zRule, boolean parAttr) throws Exception
	{
		String[] appRoles = null;
		String[] appPerms = null;
		if(!parAttr)
		{
			appRoles = zRule.getAppRoles();
			appPerms = zRule.getAppPermissions();
		}
		else
		{
   			appRoles = zRule.getAppRolesParent();
			appPerms = zRule.getAppPermissionsParent();
		}

		Long objId = getResourceId(req,zRule,parAttr);
		if(objId == null)
		{
			if(zRule.getAppResourceParent().equals("DB"))
			{
				return authorizeForDB(req,zRule,true);
			}
			else if(zRule.getAppResourceParent().equals("DBOBJ"))
			{
				return authorizeForDBObj(req,zRule,true);
			}
			else
			{
				throw new RuntimeException("Wrong configuration. Unknown parent "+zRule.getAppResourceParent());
			}
		}
		// The returned config is not kept. authorizeForRoles fetches it again.
		ZDBCacheAPI.getConfig(objId,req);

		
		// Needs three conditions: the rule asks for the check, the global setting is enabled (the
		// default is "true"), and the request does not send SKIPDDLCHECK=true.
		if(zRule.isDDLCheck && Boolean.parseBoolean(ZDBGlobalSettings.get("batchimport.enable.ddlcheck", "true")) && !req.getBooleanParam("SKIPDDLCHECK", false))
		{
			   ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		}
		

		// A non-null result from authorizeForRoles is final. A null result means no role matched,
		// and the decision falls through to permissions.
		if(appRoles!=null)
		{
			Boolean auth = authorizeForRoles(appRoles, objId, zRule, req);
			if(auth != null)
			{
				return auth.booleanValue();
			}
		}

		if(appPerms == null)
		{
			return false;
		}
		else if(appPerms[0].equals("READONLY"))
		{
			return ZDBSecurityAPI.isOperationAllowed(objId,req,"CANREAD");
		}		
		else if(appPerms[0].equals("READWRITE"))
		{
			return ZDBSecurityAPI.isOperationAllowed(objId,req,"CANADD") || 
					 ZDBSecurityAPI.isOperationAllowed(objId,req,"CANMODIFY") ||
					 ZDBSecurityAPI.isOperationAllowed(objId,req,"CANDELETE") ||
					 ZDBSecurityAPI.isOperationAllowed(objId,req,"CANDELETEALL");
		}
		else if(appPerms[0].equals("SAVEAS"))
		{
			return ZDBSecurityAPI.hasSaveAsPermission(objId,req);
		}
		else if(appPerms[0].equals("IMPORT"))
		{
			return ZDBSecurityAPI.hasImportPermission(objId, req);
		}
		else if(appPerms[0].equals("EXPORT"))
		{
			// EXPORT and SHARE signal denial by throwing from the validate call and return true
			// otherwise.
			ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANEXPORT", " "+I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"));
			return true;
		}
		else if(appPerms[0].equals("SHARE"))
		{
			long objIds[] = {objId};
			ZDBSecurityAPI.validateIfCanShareViews(objIds,req);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns a tri-state result. true means a role granted access, and null means no role
	 * matched, so the caller falls back to permissions. SHAREDUSER returns false when the reader
	 * owns the object. SUPERADMIN returns its own result immediately, so roles listed after it are
	 * never tried. For example, with {"DBADMIN","SUPERADMIN","OBJOWNER"} and a user who is neither
	 * owner, OBJOWNER is never checked.
	 */
	private Boolean authorizeForRoles(String[] appRoles, Long objId, ZDBActionRule zRule, ZDBRequest req) throws Exception
	{		
		ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
		Long dbId = (Long)vc.viewDet[6];
		for(int i = 0; i < appRoles.length; i++)
		{
			if(appRoles[i].equals("DBADMIN"))
			{
				if(ZDBSecurityAPI.isDBOwner(dbId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("OBJOWNER"))
			{
				if(ZDBSecurityAPI.isObjectOwner(objId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("GRPMEMBER"))
			{
				if(ZDBSecurityAPI.isInGroup(dbId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("SHAREDUSER"))
			{
				if(ZDBSecurityAPI.isOperationAllowed(objId,req,"CANREAD"))
				{
					return !ZDBSecurityAPI.isObjectOwner(objId,req);
				}
			}
			else if(appRoles[i].equals("SUPERADMIN"))
			{
				return ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId,req);
			}
		}
		return null;	
	}	

	/**
	 * Parses a comma-separated list of ids; for example, "12,34" becomes [12, 34]. The DB is taken
	 * from the first id, and validateIfObjIdsBelongsToSameDB checks the whole list against it.
	 * Only the SHARE permission can grant access.
	 */
	public boolean authorizeForDBObjs(ZDBRequestHttpImpl req, ZDBActionRule zRule , boolean parAttr) throws Exception
	{
		String[] appRoles = null;
    	String[] appPerms = zRule.getAppPermissions();
		long objIds[] = ZDBParseUtil.splitAsLong(req.getRequiredParam(zRule.resourceParam),",","OBJIDS");
		ViewConfig vc = ZDBCacheAPI.getConfig(objIds[0],req);
		Long dbId = (Long)vc.viewDet[6];

		ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(objIds,dbId,req);

		if(appPerms == null)
		{
			return false;
		}
		if(appPerms[0].equals("SHARE"))
		{
			ZDBSecurityAPI.validateIfCanShareViews(objIds,req);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Always uses the rule's own roles and resource parameter, never the parent ones.
	 */
	public boolean authorizeForDFSFile(ZDBRequestHttpImpl req, ZDBActionRule zRule) throws Exception
	{
		return authorizeForDFSFile(req,zRule,false);
	}

	/**
	 * SNAPSHOTOWNER is the only role recognised. Its first occurrence decides, and both the
	 * resource parameter and DBID are required parameters.
	 */
	public boolean authorizeForDFSFile(ZDBRequestHttpImpl req,ZDBActionRule zRule, boolean parAttr) throws Exception
	{
		String[] appRoles = null;
		String resourceParam = null;
		Long resId = null;
		if(parAttr)
		{
			appRoles = zRule.getAppRolesParent();
			resourceParam = zRule.resourceParamParent;
		}
		else
		{
			appRoles = zRule.getAppRoles();
			resourceParam = zRule.resourceParam;
		}

		for(int i = 0; i < appRoles.length; i++)
		{
			String appRole = appRoles[i];
			if(appRole.equals("SNAPSHOTOWNER"))
			{
				resId = req.getRequiredLongParam(resourceParam);

				return ZDBSecurityAPI.isSnapshotOwner(req, resId, req.getRequiredLongParam("DBID"));
            }
		}
		return false;
	}

	/**
	 * The connector id always comes from the non-parent parameter. parAttr only chooses which role
	 * list is checked. The DB is resolved from the connector info id, and the role checks run
	 * against that DB.
	 */
	public boolean authorizeForConnector (ZDBRequestHttpImpl req, ZDBActionRule zRule, boolean parAttr) throws Exception
	{
		String[] appRoles = null;
		Long connDBInfoId = getResourceId(req,zRule,false);
		Long dbId = ConnectorUtil.getDBIDFromConnDBInfoId(connDBInfoId);
		if(parAttr == false)
		{
			appRoles = zRule.getAppRoles();
		}
		else
		{
			appRoles = zRule.getAppRolesParent();
		}
		for(int i = 0; i < appRoles.length; i++)
		{
			if(appRoles[i].equals("CONNECTORSUPERADMIN"))
			{
				if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("CONNECTORADMIN"))
			{
				if(ZDBSecurityAPI.isDBOwner(dbId,req))
				{
					return true;
				}
			}	
		}
		return false;
	}

	/**
	 * An absent optional DB id falls back to the SERVICE parent. Roles are tried in order, and the
	 * first success returns true; PUBLIC always succeeds. When no role succeeds, only the first
	 * permission entry decides.
	 */
	public boolean authorizeForDB(ZDBRequestHttpImpl req, ZDBActionRule zRule, boolean parAttr) throws Exception
	{
		String[] appRoles = null;
		String[] appPerms = null;
		if(!parAttr)
		{
			appRoles = zRule.getAppRoles();
			appPerms = zRule.getAppPermissions();
		}
		else
		{
			appRoles = zRule.getAppRolesParent();
			appPerms = zRule.getAppPermissionsParent();
		}

		Long dbId = getResourceId(req,zRule,parAttr);
		if(dbId == null)
		{
			if(zRule.getAppResourceParent().equals("SERVICE"))
			{
				return authorizeForService(req,zRule,true);
			}
			else
			{
				throw new RuntimeException("Wrong configuration. Unknown parent "+zRule.getAppResourceParent());
			}
		}

		for(int i = 0; i < appRoles.length; i++)
		{
			if(appRoles[i].equals("SUPERADMIN"))
			{
				if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("DBADMIN"))
			{
				if(ZDBSecurityAPI.isDBOwner(dbId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("GRPMEMBER"))
			{
				if(ZDBSecurityAPI.isInGroup(dbId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("SHARED"))
			{
				if(ZDBSecurityAPI.isAnyViewsShared(dbId,req))
				{
					return true;
				}
			}
			else if(appRoles[i].equals("SERVICEADMIN"))
			{
				if(ZDBSecurityAPI.isZDBAdminUser())
				{
					return true;
				}				
			}
			else if(appRoles[i].equals("INITIALSETUPADMIN"))
			{
				 if(ZDBSecurityAPI.isInitialSetupUser(req.getZUID()))
				 {
					 return true;
				 }
			}
			else if(appRoles[i].equals("PUBLIC"))
			{
				return true;
			}
		}

		if(appPerms == null)
		{
			return false;
		}
		else if(appPerms[0].equals("DBCOPY"))
		{
			return ZDBSecurityAPI.isDBFeatured(dbId,req) || ZDBSecurityAPI.isDBTemplate(dbId,req);
		}
		else if(appPerms[0].equals("READONLY"))
		{
			// Reached only after no role granted access. Any caller that gets this far with
			// READONLY is allowed.
			return true;
		}
		else if(appPerms[0].equals("IMPORT"))
		{
			ZDBSecurityAPI.checkCanImportFile(dbId,req);
			return true;
		}
		else if(appPerms[0].equals("SHARE"))
		{
			// SHARE reads the fixed OBJIDS parameter, not the rule's resource parameter, and every
			// id in it must pass the share validation.
			long objIds[] = ZDBParseUtil.splitAsLong(req.getRequiredParam("OBJIDS"),",","OBJIDS");
			ZDBSecurityAPI.validateIfCanShareViews(objIds,req);
			return true;
		}
		else if(appPerms[0].equals("EXPORT"))
		{
			ZDBSecurityAPI.validateIfCanExportViews(dbId,req);
			return true;
		}
		else
		{
			return false;
		}
	}	

	/**
	 * Some roles, such as USER and ZDBTEAM, return only on success and otherwise let later roles
	 * be tried. Others, including DMACCESS, ADMINACCESS, ORGADMIN, NLPUSER, NLPADMINUSER,
	 * AGENTUSER, AGENTADMIN, XMLEXPORTUSER, ZRMAILSCHADMIN and SAMPLEDBUPDATEUSER, return their
	 * result immediately, even when it is false. Any role name not handled here throws.
	 */
	public boolean authorizeForService(ZDBRequest req, ZDBActionRule zRule, boolean parAttr) throws Exception
	{
		String[] appRoles = !parAttr ? zRule.getAppRoles() : zRule.getAppRolesParent();

		for(int i=0; i<appRoles.length; i++)
		{

			if(appRoles[i].equals("USER"))
			{
				if(!ZDBSecurityAPI.isPublicUser())
				{
					return true;
				}				
			}
			else
			{
                if(appRoles[i].equals("PUBLIC") || appRoles[i].equals("APPSERVER"))
                {
                    return true;
                }
			    else if(appRoles[i].equals("SERVICEADMIN"))
			    {
				    if(ZDBSecurityAPI.isZDBAdminUser())
				    {
					    return true;
				    }
			    }
				else if(appRoles[i].equals("INITIALSETUPADMIN"))
				{
					if(ZDBSecurityAPI.isInitialSetupUser(req.getZUID()))
					{
						return true;
					}				
				}
				else if(appRoles[i].equals("ZRADMINTOOLS"))
				{
					if(ZDBSecurityAPI.isZRAdminTools())
					{
						return true;
					}				
				}
				else if(appRoles[i].equals("ANNOUNCEMENTADMIN"))
				{
					if(ZDBSecurityAPI.isZRAnnouncementAdmin())
					{
						return true;
					}				
				}
				else if(appRoles[i].equals("ZDBTEAM"))
				{
					// List entries are compared without trimming. With the setting "a@x, b@y",
					// only "a@x" and the text " b@y" (with its leading space) can match.
					List zdbTeamList=getTeamList();
					String emailId=ZDBSecurityAPI.getEmailId();
					boolean isAllowedForAll= ZDBGlobalSettings.get("schemaquery.localdb.allowedForAll","false").equals("true");
					if(zdbTeamList.contains(emailId) || isAllowedForAll)
					{
						return true;
					}
				}
				else if(appRoles[i].equals("ADMINACCESS"))
				{

						// The allowedForAll setting bypasses the lists. Otherwise the email must
						// appear in the admin-console list or in one of the integration group
						// lists, or the method returns false.
						boolean isAllowedForAll= ZDBGlobalSettings.get("adminconsole.localdb.allowedForAll","false").equals("true");
						if(!isAllowedForAll){
							List zdbTeamList=getAdminConsoleUserList();
							String emailId=ZDBSecurityAPI.getEmailId();
							if(!zdbTeamList.contains(emailId))
							{
								List otherTeamUserList=getAdminConsoleIntegUserList();
								if(!otherTeamUserList.contains(emailId)){
									return false;
								}
							}
						}
					return true;
				}
				else if(appRoles[i].equals("ERRORLOGUSER"))
				{
					if(ZDBSecurityAPI.isErrorUser())
					{
						return true;
					}				
				}
				else if(appRoles[i].equals("COLDBADMIN"))
				{
					List coldbAdminList=getColDBAdminList();
					String emailId=ZDBSecurityAPI.getEmailId();
					boolean isAllowedForAll= ZDBGlobalSettings.get("schemaquery.localdb.allowedForAll","false").equals("true");
					if(coldbAdminList.contains(emailId) || isAllowedForAll)
					{
						return true;
					}
				}
				else if(appRoles[i].equals("DMACCESS"))
				{
					// Unlike ZDBTEAM, this role ends the loop either way, returning the membership
					// result.
					boolean isAllowedForAll= ZDBGlobalSettings.get("dmadmin.localdb.allowedForAll","false").equals("true");
					if(isAllowedForAll)
					{
						return true;
					}
					List dmAdminList=getDMAdminList();
					String emailId=ZDBSecurityAPI.getEmailId();
					return dmAdminList.contains(emailId);
				}
				else if(appRoles[i].equals("SYSPROPADMIN"))//No I18N
				{
					List sysPropAdminList=getSysPropAdminList();
					String emailId=ZDBSecurityAPI.getEmailId();
					boolean isAllowedForAll= ZDBGlobalSettings.get("sysprop.localdb.allowedForAll","false").equals("true");//No I18N
					if(sysPropAdminList.contains(emailId) || isAllowedForAll)
					{
						return true;
					}
				}
				else if(appRoles[i].equals("MARKETINGUSER"))
				{

					if(ZDBSecurityAPI.isMarketingUser())
					{
						return true;
					}
				}
				else if(appRoles[i].equals("ANALYSISUSER"))
				{
					List analysisUserList=getUserList("analysis.userslist");
					String emailId=ZDBSecurityAPI.getEmailId();
					if(analysisUserList.contains(emailId))
					{

						return true;
					}
				}
				else if(appRoles[i].equals("INTERNALUSER"))
				{
					if(ZDBSecurityAPI.isInternalUser())
					{
						return true;
					}
				}
				else if(appRoles[i].equals("ORGADMIN"))
				{
					return IAMUtil.getCurrentUser().isOrgAdmin();
				}
				else if(appRoles[i].equals("NLPUSER")){
                       return isAllowedNLPUser(req);
                }
				else if(appRoles[i].equals("NLPADMINUSER")){
					return isNLPAdminUser(req);
				}
				else if(appRoles[i].equals("AGENTUSER"))
				{
					return ZRAgentUtil.isAgentFeatureEnabled();
				}
				else if(appRoles[i].equals("AGENTADMIN"))
				{
					return ZRAgentUtil.isAgentSupportAdmin();
				}
				else if(appRoles[i].equals("LEGALADMIN")) {
					final String property = "legaladmin.userslist";
					String users = ZDBGlobalSettings.get(property, "");
					List userList = Arrays.asList(users.split(","));
					String emailId = ZDBSecurityAPI.getEmailId();
					if (userList.contains(emailId)) {
						return true;
					}

				}
				else if(appRoles[i].equals("XMLEXPORTUSER"))
				{
					return ZDBGlobalSettings.isNewImplmn(req.getZUID(),"zdb.export.db.xml");
				}
				else if(appRoles[i].equals("ZRSUPPORTADMIN"))
				{
					// The ZUID is matched against the parsed numeric list, which holds a single
					// default id when the setting is empty.
					if(zrSupportAdminMembersZUID().contains(req.getZUID()))
					{
						return true;
					}
				}
				else if(appRoles[i].equals("ZRMAILSCHADMIN"))
				{
					return isZRMailSchAdmin();
				}
				else if(appRoles[i].equals("SAMPLEDBUPDATEUSER"))
				{
					return ZDBSecurityAPI.isSampleDBUpdateUser();
				}
				else
				{
					throw new RuntimeException("Service role not configured properly");
				}
			}
		}
		return false;
	}

	/**
	 * Only the ACCOUNTADMIN role is recognised, and it passes when the current user is the org's
	 * super admin. An org id of -9753 is skipped. A failed lookup is logged and the loop
	 * continues, so the failure ends in false rather than an error.
	 */
	public boolean authorizeForServiceOrg(ZDBRequest req, ZDBActionRule zRule) throws Exception{
        String[] appRoles = zRule.getAppRoles();
        long currentUser = req.getZUID();
        long zsoid = req.getZSOID();

        for(int i=0; i<appRoles.length; i++){
            if(appRoles[i].equals("ACCOUNTADMIN")) {
                if(zsoid == -9753) continue;
                try {
                    Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.INFO, "Authorise for serviceorg called for {0}", new Object[] { appRoles[i] });
                    long superAdmin = ZDBServiceOrgAPI.getSuperAdmin(zsoid,ZASolutionUtil.getCurrentZASolution(req).getZAID());
                    if(superAdmin == currentUser){
                        Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.INFO, "Authorise for serviceorg returns true");
                        return true;
                    }
                } catch (Exception e) {
                    Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, "Unknown zsoid passed", e);
                }
            }
        }
        return false;
    }

	/**
	 * The casts to ZDBActionRule elsewhere in this class hold for rules created through this
	 * factory.
	 */
	public ActionRule getActionRule (Element el){
		return new ZDBActionRule(el);
	}

	/**
	 * The id is mandatory for a parent lookup or when the rule has no parent resource; otherwise
	 * it is optional. Example: a DBOBJ rule with a DB parent and no OBJID gives null, and the
	 * caller retries with isParent true, where a missing DBID throws. Ids that ViewConfig.isNew
	 * accepts are treated as absent.
	 */
	private static Long getResourceId(ZDBRequestHttpImpl req, ZDBActionRule zRule , boolean isParent) throws Exception
	{
		boolean mandatory = isParent || (zRule.getAppResourceParent() == null ? true : false);
		Long resId = null;
		String paramName = null;
		String resourceParam = !isParent ? zRule.resourceParam : zRule.resourceParamParent;
		String resourceType = !isParent ? zRule.getAppResource() : zRule.getAppResourceParent();

		//for connector API routes the resource id is parsed from the url
		paramName = resourceParam;
		String url=req.getRequestURI();
		// Connector API routes carry the id in the path rather than as a parameter. For these
		// routes, the mandatory flag is enforced only by the null check below.
		if(url.startsWith("/connectorapi") || url.startsWith("/reports/connectorapi") || url.startsWith("/internalconnectorapi"))
		{
			resId=getResourceIdFromClientURL(req,resourceParam);
		}
		else
		{
			resId = mandatory ? req.getRequiredLongParam(resourceParam) : req.getOptionalLongParam(resourceParam);
		}
		if(ViewConfig.isNew(resId))
		{
			resId = null;
		}
		if(mandatory && resId == null)
		{
			ZDBCommonExceptionAPI.throwParamNotFound(paramName,req);
		}
		// With isSetSharedBy set, the resolved id and its resource type are recorded on the
		// request.
		if(resId!=null && zRule.isSetSharedBy)
		{
			req.setAttribute("__ZDB_SHARE_ID",resId);
			req.setAttribute("__ZDB_SHARED_TYPE",resourceType);
		}

		return resId;
	}

	/**
	 * Parses the URL into request attributes and then reads the named attribute as a String. A
	 * non-numeric value throws NumberFormatException.
	 */
	public static Long getResourceIdFromClientURL(ZDBRequestHttpImpl req,String resourceParam){
		ZRIAMHandler.parseClientAPIURL(req.getRequestURI(), req);
		return req.getAttribute(resourceParam)==null?null:Long.valueOf((String)req.getAttribute(resourceParam));
	}
	
	/**
	 * For IMPORT rules, the limit comes from a per-user import size in bytes and is returned
	 * directly in KB, without calling super. For example, 10485760 bytes gives a size attribute of
	 * 10 and returns 10240. For other rules, only the size attributes are set from the first
	 * upload rule, and the default provider supplies the limit.
	 */
	@Override
	public long getMaximumUploadSize(HttpServletRequest request, ActionRule rule) 
	{
		ZDBActionRule zRule = (ZDBActionRule)rule;
		String cFileSizeOpType = zRule.customFileSizeOperation;
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);	 
		if(cFileSizeOpType != null && cFileSizeOpType.equals("IMPORT")) {
			Long zuId = null;
			String ticket = IAMUtil.getTicket(request);
			// When there is no ticket, or the ticket user cannot be resolved, zuId stays null.
			// Failures are logged rather than thrown.
			if(ticket != null) {
			 IAMProxy proxy=IAMProxy.getInstance();
				UserAPI userapi= proxy.getUserAPI();
				try {
					User user=userapi.getTicketUser(ticket);
					if(user!=null) {
						zuId = user.getZUID();
					}
					else {
						try {
							RequestLogUtil.addToAddtnlLogParams(req,"User Object is null");
						}
						catch(Exception ex) {
							Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, null, ex);   
						}
					} 
				} catch (IAMException ex) {
					Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, null, ex);
				} catch (Exception exp) {
					Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, null, exp);
				}
			}
			long maxFileSize=ZDBImportUtil.getImpFileSizeForUser(zuId);
			long sizeMB = maxFileSize/(1024*1024);
			req.setAttribute("__ZDB_MAXFILE_SIZE", sizeMB);
			req.setAttribute("__ZDB_OPERATIONTYPE", cFileSizeOpType);
			return (maxFileSize/1024);//Value in KB is expected
		}
		else
		{
			Collection<UploadFileRule> UFRule = rule.getUploadFileRuleList();
			 if( UFRule != null && !UFRule.isEmpty()) {
			// Takes the first rule in the collection's iteration order. Its KB limit is divided by
			// 1000, so 5000 KB is recorded as 5.
			UploadFileRule maxFileSize =(UploadFileRule) UFRule.toArray()[0];
			long sizeMB =maxFileSize.getMaxSizeInKB()/(1000);
			req.setAttribute("__ZDB_MAXFILE_SIZE", sizeMB);
			req.setAttribute("__ZDB_OPERATIONTYPE", cFileSizeOpType);
    		} 
		}
		return super.getMaximumUploadSize(request,rule);
	}

	private static String[] getAllowEmailSuffices(String property)
	{
		String emailSuffices = AppResources.getProperty(property);
		return parseAndGetEmails(property,emailSuffices);
	}
	
	
	/**
	 * The setting defaults to empty. Entries are split on commas without trimming and are matched
	 * exactly by the callers.
	 */
	public static List getTeamList()
	{
		final String property="zdbteam.userslist";
		String teamList = ZDBGlobalSettings.get(property,"");
		return Arrays.asList(teamList.split(","));
	}

	public static List getSysPropAdminList()
	{	
		final String property="sysprop.userslist";//No I18N
		String sysPropAdminUsers = ZDBGlobalSettings.get(property,"");//No I18N
		return Arrays.asList(sysPropAdminUsers.split(",")); //No I18N
	}

	public static List getAgentAdminConsoleUserList()
	{	
		final String property="agent.adminconsole.userslist"; //No I18N
		String sysPropAdminUsers = ZDBGlobalSettings.get(property,""); //No I18N
		return Arrays.asList(sysPropAdminUsers.split(",")); //No I18N
	}

	public static List getAdminConsoleUserList()
	{	
		final String property="adminconsole.userslist"; //No I18N
		String teamList = ZDBGlobalSettings.get(property,""); //No I18N
		return Arrays.asList(teamList.split(",")); //No I18N
	}

	/**
	 * The loop starts at index 1, so element 0 of ADMIN_USERGROUP is not read. Each element is
	 * used as a settings key, and its comma-separated users are appended.
	 */
	public static List getAdminConsoleIntegUserList()
	{
	    ArrayList allAdminList = new ArrayList();

        for (int i=1; i<ZDBPricingConstants.ADMIN_USERGROUP.length; i++)
        {
 	        String teamList = ZDBGlobalSettings.get(ZDBPricingConstants.ADMIN_USERGROUP[i],""); //No I18N
		    allAdminList.addAll(Arrays.asList(teamList.split(","))); //No I18N
		}
		return allAdminList; //No I18N
	}

	public static List getColDBAdminList()
	{
		final String property="zdb.coldb.adminlist";
		String coldbAdminList = ZDBGlobalSettings.get(property,"");
		return Arrays.asList(coldbAdminList.split(","));
	}

	private List getDMAdminList()
    {
		String dmAdminList = ZDBGlobalSettings.get("zr.dm.adminlist","");
		return Arrays.asList(dmAdminList.split(","));
	}
   
	public static List getUserList(String role)
	{
		String users = ZDBGlobalSettings.get(role,"");
		return Arrays.asList(users.split(","));
	}

	/**
	 * Resolves the support-admin ZUIDs to email ids and merges them into one list of strings.
	 */
	public static List<String> getZRSupportAdminMembers() throws Exception
	{
		List<Long> adminList = zrSupportAdminMembersZUID();
		List<String> zrAdminUsersList = ZDBSecurityUtil.getMergedStringListOfStrValHashMap(ZDBZIDUtil.getEmailIdsFromZuIds(adminList, false, true, false),"");
		return zrAdminUsersList;
	}

	/**
	 * An empty setting yields a mutable list holding only ZRSUPPORTDEFAULTADMIN. Otherwise each
	 * entry is trimmed and parsed; for example, "11, 22" gives [11, 22], and a non-numeric entry
	 * throws NumberFormatException.
	 */
	public static List<Long> zrSupportAdminMembersZUID() throws Exception {
		String zrAdminUsers = ZDBGlobalSettings.get("zrsupport.admin.zuids", "");
		List<Long> zrAdminUsersList = new ArrayList<>();

		if (zrAdminUsers==null || "".equals(zrAdminUsers)) {
			zrAdminUsersList.add(ZRSUPPORTDEFAULTADMIN);
		} else {
			zrAdminUsersList = Arrays.asList(zrAdminUsers.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
		}
		return zrAdminUsersList;
	}

	public static List getZRServiceAdminMembers()
	{
		String zrAdminUsers = ZDBGlobalSettings.get("zrservice.admin.list","");
		return Arrays.asList(zrAdminUsers.split(","));
	}
    
	/**
	 * @return List of  users who can update sample db
	 */
	public static List getSampleDBUpdateMembers()
	{
		String zrSampleDBUpdateUser = ZDBGlobalSettings.get("zr.sampledbupdate.users.list","");
		return Arrays.asList(zrSampleDBUpdateUser.split(","));
	}

	public static List getZRAdminToolMembers()
	{
		String zrAdminUsers = ZDBGlobalSettings.get("zr.admintool.members.list","");
		return Arrays.asList(zrAdminUsers.split(","));
	}


    /**
     * If the ZUID cannot be read, the fixed value -20 is used instead, so the lookup still runs
     * rather than throwing.
     */
    public static boolean isNLPAdminUser(ZDBRequest req){
		Long zuid;
		try {
			zuid = req.getZUID();
		} catch (Exception e) {
			zuid = -20L;
		}
        return ZDBGlobalSettings.isNewImplmn(zuid,"nlp.adminuserslist");
    }

    /**
     * On on-premise builds, the zdb.nlp.enabled property decides. An OEM build additionally
     * requires either an org admin or an up-to-date zia add-on. Other builds delegate with the
     * current user's email.
     */
    public static boolean isAllowedNLPUser(ZDBRequest req) throws Exception{
        if(ZDBUtil.IS_ONPREMISE_BUILD){
			if (Boolean.parseBoolean(AppResources.getProperty("zdb.nlp.enabled"))) { //Check for op license
				if (ZDBUtil.IS_OP_OEM && !ZDBUtil.isOrgAdminUser() && !(APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("zia"))) { //If OP OEM and user is not orgadmin, the zia add-on must be up to date
					return false;
				}
				return true;
			}
			return false;
		}
        return isAllowedNLPUser(req, ZDBSecurityAPI.getEmailId());
    }
	
	/**
	 * Plugin domains use their own Zia flag, and custom domains are always refused. Otherwise NLP
	 * is allowed unless a DBID is given for a user outside nlp.userslist. In that case the DB must
	 * use no connectors or at least one connector listed as "#name#" in the setting. For example,
	 * with the setting "#alpha#beta#", a DB using {"beta"} passes. Any exception allows access.
	 */
	public static boolean isAllowedNLPUser(ZDBRequest req, String emailId) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        if(dm.isPluginDomain()) {
            return ((PluginDomainMap) dm).isZiaEnabledForPlugin();
        }
        else if(dm.isCustomDomain()) {
            return false;
        }
        String nlpUserListStr = ZDBGlobalSettings.get("nlp.userslist", "");
        String enableZiaForFollowingConnectors = ZDBGlobalSettings.get("zrs.enable.zia.connectors", "");
        Boolean enableNLPForUserInAllDB = isInCommaSeparatedList(nlpUserListStr, emailId);
        Boolean isNLPAllowed = true;
        Boolean enableByConnectors = false;
        try {
            Long dbID = req.getOptionalLongParam("DBID");
            if (dbID != null && !enableNLPForUserInAllDB) {
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbID, req);
                Set<String> connectorsUsedInDB = dbConf.getConnectorsUsedInDB();
                if (!connectorsUsedInDB.isEmpty()) {
                    for (String service : connectorsUsedInDB) {
                        if (enableZiaForFollowingConnectors.contains("#" + service + "#")) {
                            enableByConnectors = true;
                            break;
                        }
                    }
                } else {
                    enableByConnectors = true;
                }
            } else {
                return isNLPAllowed;
            }
        } catch (Exception e) {
            return isNLPAllowed;
        }
        return isNLPAllowed && enableByConnectors;
    }
	
	/**
	 * Compares the text after the last '@' with a fixed domain, ignoring case. Without an '@',
	 * lastIndexOf gives -1 and the whole string is compared.
	 */
	public static boolean isZohoCorpUser (String emailId)
	{
		int atRateIndex = emailId.lastIndexOf("@");
		String emailDomain = emailId.substring(atRateIndex+1);
		return emailDomain.equalsIgnoreCase("company.example");
	}

	public static boolean isZohoCorpOrZohoTestUser (String emailId)
	{
		int atRateIndex = emailId.lastIndexOf("@");
		String emailDomain = emailId.substring(atRateIndex+1);
		return (emailDomain.equalsIgnoreCase("company.example") || emailDomain.equalsIgnoreCase("company-test.example"));
	}

	/**
	 * Returns null for absent or blank input. Entries are trimmed, and any empty entry throws.
	 * ",a" fails on its leading empty entry, but "a," passes as ["a"], because String.split drops
	 * trailing empty strings.
	 */
	public static String[] parseAndGetEmails(String property, String emailSuffices)
    {
    	if(emailSuffices != null && emailSuffices.trim().length() > 0)  //No I18N
    	{
	    	String suffices[] = emailSuffices.trim().split(",");	    	
	   		//Trim spaces around the comma separated values.
	    	for(int i = 0;i < suffices.length;i++)
	    	{
	    		suffices[i] = suffices[i].trim();
	    		if(suffices[i].length() == 0)
	    		{
	    			throw new RuntimeException("Check the "+property+" property."); //No I18N
	    		}
	    	}
	    	return suffices;
    	}
		return null;
    }

    /**
     * Returns true on the first matching suffix. On no match it calls throwNotAuthorized when
     * throwError is true, and returns false when throwError is false.
     */
    public static boolean checkIfInAllowedEmailSuffices(String []listOfEmailSuffices, String curEmailId, boolean throwError, ZDBRequestHttpImpl req)
	{
        for(int i = 0; i < listOfEmailSuffices.length; i++)
		{
			if(endsWithAtBoundary(curEmailId, listOfEmailSuffices[i]))
			{
				return true;
			}
        }
		if(throwError)
		{
			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req,"zrpt.metadata.throw_exception.to_do_operation"),"");
		}
		return false;
    }

	private static boolean endsWithAtBoundary(String email, String suffix)
	{
		if(!email.endsWith(suffix))
		{
			return false;
		}
		if(suffix.isEmpty() || email.length() == suffix.length() || suffix.startsWith("@") || suffix.startsWith("."))
		{
			return true;
		}
		char prev = email.charAt(email.length() - suffix.length() - 1);
		return prev == '@' || prev == '.';
	}

	/**
	 * List entries are trimmed, but the value is not. A null list or null value gives false.
	 */
	private static boolean isInCommaSeparatedList(String list, String value)
	{
		if(list == null || value == null)
		{
			return false;
		}
		for(String entry : list.split(","))
		{
			if(entry.trim().equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes OBJID or DBID from parameters, or else from the third path segment of /open-view or
	 * /workspace URIs; for example, "/reports/workspace/77/x" gives 77. When no DB is given, it is
	 * found from the view. The DB's domain must contain the request's domain name as a substring.
	 * A null DB domain is rejected, and a request naming no resource passes.
	 */
	private static void customDomainPermChk(ZDBRequestHttpImpl req) throws Exception{
		Long objId = req.getOptionalLongParam("OBJID");
		Long dbId = req.getOptionalLongParam("DBID");
		String requestURI = req.getRequestURI().replaceFirst("/reports", "");
		if (objId == null && requestURI.startsWith("/open-view")) {
			String urlSplit[] = requestURI.split("/");
			objId = new Long(urlSplit[2]);
		}
		if(dbId == null && requestURI.startsWith("/workspace")){
			String urlSplit[] = requestURI.split("/");
			dbId = new Long(urlSplit[2]);
		}
		DBConfig dbConf = null;
		ViewConfig vc;
		if(dbId != null){
			dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		}
		if(dbConf == null && objId != null){
			vc = ZDBCacheAPI.getConfig(objId,req);
			dbConf = ZDBCacheAPI.getDBConfig((Long)vc.viewDet[6], req); //No I18N
		}
		if(dbConf != null){
			String dbConfDomainName = dbConf.getDomainName();
			if(dbConfDomainName==null || dbConfDomainName.indexOf(req.getDomainName()) < 0)
				throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), ""}, new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER, null, null));
		}
	}	
   /**
    * The default "*" shows the dialog to everyone. Any other value is a comma-separated list
    * matched against the ZUID as decimal text.
    */
   public static boolean canShowTrialExtendDialog(ZDBRequest req) throws Exception
   {
		final String property="zdb.trial_extend_dialog.userlist";
		String userList = ZDBGlobalSettings.get(property,"*");
		boolean canShow =userList.equals("*");
		if(!canShow){
			canShow = isInCommaSeparatedList(userList, req.getZUID()+"");
		}
		return canShow;
	}
   
   	/**
   	 * Only the IFRAME type is decided here, and only when an origin and a domain map are both
   	 * present. In that case the trimmed origin is checked against the map. All other cases, and
   	 * any exception, fall through to the default provider.
   	 */
   	@Override
	public boolean isTrusted(HttpServletRequest request, String origin, int type)
	{
		try
		{
			if(ZSecConstants.TRUSTED_FEATURES.IFRAME.value == type)
           	{	
      		    ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
 				ZDBDomainMap dm = req.getDomainMap();
 				if(origin != null && dm != null) {
 					origin =origin.trim();
 					return dm.isTrustedDomainForIframeEmbed(origin);
 				}
		   }
		}
		catch (Exception ex)
		{
			Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, null, ex);
		}
		return super.isTrusted(request, origin, type);
	}
	
	/**
	 * For open-view URIs matching OPEN_VIEW_URI_PATTERN, the view owner's list decides whenever it
	 * is non-null. The host's domain map is consulted only for requests that are not open-view, so
	 * an open-view request with a null list goes straight to the default provider.
	 */
	@Override
	public List<String> getTrustedDomainList(String host)
	{
		try
		{
			HttpServletRequest request = SecurityUtil.getCurrentRequest();
			boolean isOpenViewReq = false;
			if(request != null) {
				String reqURI = request.getRequestURI();
				reqURI = reqURI.replaceFirst("/reports", "");
				Matcher matcher = OPEN_VIEW_URI_PATTERN.matcher(reqURI);
				if(matcher.find())
				{
					isOpenViewReq = true;
					String frameOriginParam = request.getParameter("frameorigin");
					List l = getTrustedListForObjidFromRequestURI(reqURI, frameOriginParam);
					if(l != null)
					{
						return l;
					}
				}
			}
			
			if(!isOpenViewReq && host != null)
			{
				ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(getDomainNamefromHost(host));
				if(dm != null)
				{
					return dm.getTrustedDomainListForIframeEmbed();
				}
			}
		} 
		catch (Exception ex)
		{ 
			Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, null, ex);
		}
		return super.getTrustedDomainList(host);
	}

	/**
	 * Returns null when the owner property is unset or a lookup fails. When the property is set,
	 * it returns a list: empty if frameorigin is missing or unmatched, and otherwise holding only
	 * that origin. For example, the property "a.example, b.example" with frameorigin "b.example"
	 * gives ["b.example"].
	 */
	private List getTrustedListForObjidFromRequestURI(String requestURI, String frameOriginParam)
	{
		ArrayList<String> trustedList = null;
		try {
			String urlSplit[] = requestURI.split("/");
			Long objId = new Long(urlSplit[2]);
			Object[] viewDet = ZDBSecurityAPI.getDBOwnerZuIdAndObjIdStatusWithoutUsingConfig(objId, null);
			if(viewDet!=null) {
				Long ownerZUID = (Long) viewDet[0];
				String trustedDomainsForOpenView = ZDBUserProps.getUserProp("trusted.domains.for.openview", ownerZUID);
				if(trustedDomainsForOpenView != null && !trustedDomainsForOpenView.isEmpty())
				{
					trustedList = new ArrayList<>();
					if(frameOriginParam != null)
					{
						frameOriginParam = frameOriginParam.trim();
						String [] domainList = trustedDomainsForOpenView.split(",");
						for(String s : domainList)
						{
							s = s.trim();
							if(!s.isEmpty() && frameOriginParam.equals(s))
							{
								trustedList.add(frameOriginParam);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, null, ex);
		}
		return trustedList; 
	}
	
	/**
	 * Strips any port; for example, "host:8443" gives "host".
	 */
	private String getDomainNamefromHost(String host)
	{
		String domainName[] = host.trim().split(":");
		return domainName[0];
	}
	
	/**
	 * Applies only when a current org is set and its super admin's email has the security-control
	 * feature. Integration requests on the basic page URLs skip the check. Otherwise an object id
	 * takes precedence over a DB id, and the org-wide IP check runs only when neither can be found
	 * and its setting is enabled.
	 */
	private static void trustedIPAccessCheck(ZDBRequestHttpImpl req) throws Exception
	{
		String email = null;
		Object currentOrg = req.getAttribute("_Current_ServiceOrg");
		String solutionZaid = ZASolutionUtil.getCurrentZASolution(req).getZAID();
		if(currentOrg != null)
		{
			try {
                Long zsoId = (Long) currentOrg;
			    email = ZDBServiceOrgAPI.getSuperAdminEmail(zsoId,solutionZaid);
			}
			catch(Exception e)
			{
				// An email lookup failure is only logged. The email stays null, so the IP check is
				// skipped.
				Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.SEVERE, "Error occurred in trustedIPAccessCheck - get org owner email ", e);
			}
			if(email != null && ZDBSecurityAPI.isSecurityControlFeatureEnable(email))
			{
				String requestURI = req.getRequestURI().replaceFirst("/reports", "");
				boolean isValidIntegRequest = ZDBSecurityAPI.isValidIntegRequest(req);
				if((requestURI.startsWith("/workspace") || requestURI.startsWith("/open-view") || requestURI.contains("ZDBDataSheetView.cc") || requestURI.contains("ZDBSlideshow.cc"))&& isValidIntegRequest)
				{
					return;
				}
				else
				{
					boolean basicURLs = (requestURI.startsWith("/workspace") || requestURI.startsWith("/open-view") || requestURI.contains("ZDBDataSheetView.cc") || requestURI.contains("ZDBSlideshow.cc"));
					boolean otherURLs = ( requestURI.startsWith("/connectorapi") || requestURI.startsWith("/reports/connectorapi") || requestURI.startsWith("/api/") || requestURI.startsWith("/restapi/") ) && "true".equals(ZDBGlobalSettings.get("za.securitycontrols.iporgcheck.otherreq.enabled","true"));
					if(basicURLs || otherURLs)
					{
						Long dbId = req.getOptionalLongParam("DBID");
						Long objId = req.getOptionalLongParam("OBJID");
						// URI-based lookup runs when there is no DBID and OBJID is absent or
						// negative. A DB id found there prevents the object-id lookup.
						if((dbId == null) && (objId == null || objId < 0))
						{
							dbId = getResourceDBIDForIPCheck(req);
							if(dbId == null)
							{
								objId = getResourceOBJIDForIPCheck(req);
							}
						}
						DBConfig dbConf = null;
						ViewConfig vc;
						if(objId != null)
						{
							vc = ZDBCacheAPI.getConfig(objId,req);
							dbId = (Long)vc.viewDet[6];
							dbConf = ZDBCacheAPI.getDBConfig(dbId,req);
							IPUtil.checkNThrowIfNotTrustedIPAccessForOrg(dbConf, req, objId,solutionZaid);
							return;
						}
						else if(dbId != null)
						{
							dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
							if(dbConf != null)
							{
								IPUtil.checkNThrowIfNotTrustedIPAccessForOrg(dbConf, req, null,solutionZaid);
								return;
							}
						}
						else
						{
							if("true".equals(ZDBGlobalSettings.get("za.securitycontrols.iporgcheck.enabled","true")))
							{
								IPUtil.checkNThrowIfNotTrustedIPAccessForOrg(((Long)currentOrg).longValue(), req);
								return;
							}
						}
					}
				}
			}
            Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.FINEST, "Error occurred in trustedIPAccessCheck - email is null ");
		}
        Logger.getLogger(ZDBSecurityProvider.class.getName()).log(Level.FINEST, "Error occurred in trustedIPAccessCheck -  current service Org is null ");
	}
	
	/**
	 * Tried in this order: the open-view path segment, then the PARENTVIEWID parameter, then the
	 * "view" attribute on API URIs. The first source found wins.
	 */
	public static Long getResourceOBJIDForIPCheck(ZDBRequestHttpImpl req) throws Exception
	{
		String requestURI = req.getRequestURI().replaceFirst("/reports", "");
		Long objId = null;
		if (requestURI.startsWith("/open-view")) 
		{
			String urlSplit[] = requestURI.split("/");
			objId = new Long(urlSplit[2]);
		}
		else if(req.getOptionalLongParam("PARENTVIEWID")!= null)
		{
			objId = req.getOptionalLongParam("PARENTVIEWID");
		}
		else if((requestURI.startsWith("/reportsapi") || requestURI.startsWith("/reports/reportsapi") || requestURI.startsWith("/connectorapi") || requestURI.startsWith("/reports/connectorapi")) && req.getAttribute("view") != null)
		{
			objId = Long.valueOf(((String)req.getAttribute("view")));
		}
		return objId;
	}
	
	/**
	 * Tried in this order: a workspace path that is not sample or public, then SLIDEID, then on
	 * API URIs the "db", "slide" or "conndbinfoid" attributes. Slide ids and connector ids are
	 * mapped to their DB.
	 */
	public static Long getResourceDBIDForIPCheck(ZDBRequestHttpImpl req) throws Exception
	{
		Long dbId=null;
		String requestURI = req.getRequestURI().replaceFirst("/reports", "");
		if(requestURI.startsWith("/workspace") && !requestURI.startsWith("/workspace/sample") && !requestURI.startsWith("/workspace/public"))
		{
			String urlSplit[] = requestURI.split("/");
			dbId = new Long(urlSplit[2]);
		}
		else if(req.getOptionalLongParam("SLIDEID") != null)
		{
			Long slideId = req.getOptionalLongParam("SLIDEID");
			dbId = ZDBSlideshow.getDBIDFromSlideID(slideId);
		}
		else if(requestURI.startsWith("/reportsapi") || requestURI.startsWith("/reports/reportsapi") || requestURI.startsWith("/connectorapi") || requestURI.startsWith("/reports/connectorapi"))
		{
			if(req.getAttribute("db") != null)
			{
				dbId = Long.valueOf(((String)req.getAttribute("db")));
			}
			else if(req.getAttribute("slide")!=null )
			{
				Long slideId = Long.valueOf(((String)req.getAttribute("slide")));
				dbId = ZDBSlideshow.getDBIDFromSlideID(slideId);
			}
			else if(req.getAttribute("conndbinfoid")!=null )
			{
				long connectorDBInfoId = Long.valueOf((String)req.getAttribute("conndbinfoid"));
				dbId = ConnectorUtil.getDBIDFromConnDBInfoId(connectorDBInfoId);
			}
		}
		return dbId;
	}

	public static List<String> getZRMailSchAdminList() throws Exception
	{
		final String property="zrmailsch.admin.list";
		String zrMailSchAdminListStr = ZDBGlobalSettings.get(property,"");
		return Arrays.asList(zrMailSchAdminListStr.split(","));
	}

	/**
	 * Exact, untrimmed match of the current user's email against the comma-separated setting.
	 */
	public static boolean isZRMailSchAdmin() throws Exception
	{
		String emailId=ZDBSecurityAPI.getEmailId();
		List<String> zrMailSchAdminList = getZRMailSchAdminList();
		if(zrMailSchAdminList.contains(emailId))
			return true;
		return false;
	}

	/**
	 * Copies the rule's resource context onto the request under RESOURCE_CONTEXT.
	 */
	public static void handleZRulesForRestAPI(ZDBRequest req, ZDBActionRule zRule) throws Exception
	{
		String rc = zRule.getResourceContext();
		req.setAttribute("RESOURCE_CONTEXT", rc);		
	}
}
