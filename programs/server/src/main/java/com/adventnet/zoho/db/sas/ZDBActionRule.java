/*
 * Extends the imported ActionRule so that each rule element read from XML also carries application
 * roles, permissions, resources, parent-resource settings and feature flags. The constructor reads
 * each extra attribute once through getAttr. Lists become trimmed, interned string arrays, and
 * single values become strings. Flags become booleans that are true only for the exact text
 * "true". The getters and public fields then expose these values to the code that enforces the
 * rule, and any failure while reading is rethrown as a RuntimeException.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.iam.security.ActionRule;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ZDBActionRule extends ActionRule
{
	private static final Logger LOGGER = Logger.getLogger(ZDBActionRule.class.getName());
	
	/**
	 * From the app-roles attribute. It is null when the attribute is missing or only whitespace,
	 * because DOM getAttribute returns an empty string for a missing attribute.
	 */
	private String[] appRoles = null;

	/**
	 * Read without interning, unlike the resource names and role lists.
	 */
	public String dbOperationType = null;

	private String[] appPerms = null;

	private String appResource = null;
	public final String resourceParam;
	public final String resourceDependentParam;
	private String[] appRolesParent = null;

	private String[] appPermsParent = null;

	private String appResourceParent = null;
	public final String customFileSizeOperation;
	public final String resourceParamParent;
	private String orgIdInReqHeader = null;
	private String resourceContext = null;
	
	public final boolean isSetSharedBy;
	public final boolean isDisabled ;
	public final boolean isDDLCheck ;
	public final boolean isBetaFeature ;
	public final boolean isHipImgReq ;
	public final boolean isCDomainDisabled ;
	public final boolean isCDomainPermCheck ;
	public final boolean isAllowOnlyCustomDomain ;
	public final boolean isShortenedPublishURL ;
	public final String[] skipAuthenticationContext ;
	public final boolean isPasswordProtected;
	public final boolean isUserDomainProtected;
	public final boolean isUserIpRangeProtected;
	public final boolean isNewSchemaReq;
	
	public ZDBActionRule(Element el) {
		super(el);
		try
		{
			// The path from ActionRule is used only to label the error thrown for an empty list
			// item.
			String path=getPath();
			this.appRoles = (String[]) getAttr(el,"app-roles", true, true, path);
			this.dbOperationType = (String) getAttr(el,"dboperation-type", false, false, path);
			this.appPerms = (String[]) getAttr(el,"app-permission", true, true, path);
			this.appResource = (String) getAttr(el,"resource", false, true, path);
			this.resourceParam = (String) getAttr(el,"resource-param", false, true, path);
			this.resourceDependentParam = (String) getAttr(el,"resource-dependent-param", false, true, path);
			this.appRolesParent = (String[]) getAttr(el,"parent-resource-roles", true, true, path);
			this.appPermsParent = (String[]) getAttr(el,"parent-resource-permission", true, true, path);
			this.appResourceParent = (String) getAttr(el,"parent-resource", false, true, path);
			this.resourceParamParent = (String) getAttr(el,"parent-resource-param", false, true, path);
			// Each flag compares against the exact lowercase "true", so "TRUE", "yes" or a missing
			// attribute all give false.
			this.isSetSharedBy = "true".equals((String) getAttr(el,"set-shared-by", false, false, path));
			this.isDisabled = "true".equals((String) getAttr(el,"disabled", false, false, path));
			this.isDDLCheck = "true".equals((String) getAttr(el,"ddl-check", false, false, path));
			this.isBetaFeature = "true".equals((String) getAttr(el,"beta-feature", false, false, path));
			this.isHipImgReq = "true".equals((String) getAttr(el,"hipimg", false, false, path));
			this.isCDomainDisabled = "true".equals((String) getAttr(el,"custom-domain-disable", false, false, path));
			this.isCDomainPermCheck = "true".equals((String) getAttr(el,"custom-domain-permchk", false, false, path));
			this.isAllowOnlyCustomDomain = "true".equals((String) getAttr(el,"custom-domain-only", false, false, path));
			// Split and interned like the role lists, so an item such as "a,,b" fails
			// construction.
			this.skipAuthenticationContext = (String[]) getAttr(el,"authentication-contexts", true, true, path);
			this.isShortenedPublishURL = "true".equals((String) getAttr(el,"shortened-url", false, false, path));
			this.customFileSizeOperation = (String) getAttr(el,"custom-filesize-operation", false, false, path);
			this.isPasswordProtected = "true".equals((String) getAttr(el,"password-protected-view", false, false, path));
			this.isUserDomainProtected = "true".equals((String) getAttr(el,"user-domain-check", false, false, path));
			this.isUserIpRangeProtected = "true".equals((String) getAttr(el,"user-iprange-check", false, false, path));
			this.orgIdInReqHeader = (String) getAttr(el,"orgid-in-header", false, false, path);
			this.resourceContext = (String) getAttr(el,"resource-context", false, false, path);
			this.isNewSchemaReq = "true".equals((String) getAttr(el,"isnewschemareq", false, false, path));
		}
		catch (Exception ex)
		{
			// Wrapping keeps the constructor free of checked exceptions; the RuntimeException from
			// getAttr for an empty list item is wrapped again here.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns null for a blank value, a trimmed String when split is false, and otherwise a
	 * String[] of comma-separated items, each trimmed; intern applies to either form. Example: "
	 * admin , viewer " with split true gives {"admin","viewer"}.
	 */
	public Object getAttr(Element el,String attrName,boolean split,boolean intern,String errInfo)
	{
		String attrValue=el.getAttribute(attrName);
		if(attrValue != null)
		{
			attrValue=attrValue.trim();
			if(attrValue.length()==0)return null;

			if(split==false)
			{
				return intern?attrValue.intern():attrValue;
			}
			// String.split drops trailing empty items, so "a,b," passes as {"a","b"}, while "a,,b"
			// and "a, ,b" fail the empty check below.
			String[] vals=attrValue.split(",");
			for(int i=0;i<vals.length;i++)
			{
				vals[i]=vals[i].trim();
				if(vals[i].length()==0)throw new RuntimeException(attrName+" has an empty array value in "+errInfo);
				if(intern)vals[i]=vals[i].intern();
			}
			return vals;
		}
		return null;
	}

	public String[] getAppRoles() {
		return appRoles;
	}

	public String[] getAppPermissions() {
		return appPerms;
	}

	public String getAppResource() {
		return appResource;
	}

	public String[] getAppRolesParent() {
		return appRolesParent;
	}

	public String[] getAppPermissionsParent() {
		return appPermsParent;
	}

	public String getAppResourceParent() {
		return appResourceParent;
	}
	
	/**
	 * Reports the hipimg flag.
	 */
	public boolean isUIHipRequired() {
		return isHipImgReq;
	}
	
	/**
	 * Returns the raw orgid-in-header text, not a boolean; it is null when the attribute is unset
	 * or blank.
	 */
	public String isOrgIdRequiredInReqHeader() {
		return orgIdInReqHeader;
	}
	
	public String getResourceContext() {
		return resourceContext;
	}
}
