package com.zoho.reports.metadata.organization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An organization's access restrictions: the address ranges it is used from, whether sharing,
 * private links, public views and emails are switched off, and the domains they are kept to.
 * Each switch holds the value last set for it under its name (ZAOrgAccessRestrictUtil).
 */
public class ZAOrgSecurityController
{
	private final Map<String, Boolean> props;
	private final ArrayList<Object[]> allowedIPs;
	private final Map<String, ArrayList<String>> trustedDomains;

	public ZAOrgSecurityController(Map<String, Boolean> props, ArrayList<Object[]> allowedIPs, Map<String, ArrayList<String>> trustedDomains)
	{
		this.props = props;
		this.allowedIPs = allowedIPs;
		this.trustedDomains = trustedDomains;
	}

	private boolean is(String column)
	{
		return Boolean.TRUE.equals(props.get(column));
	}

	private ArrayList<String> domains(String type)
	{
		ArrayList<String> domains = trustedDomains.get(type);
		return domains == null ? new ArrayList<>() : new ArrayList<>(domains);
	}

	/** Each allowed range: first and last address as numbers. */
	public ArrayList<Object[]> getAllowedIPs()
	{
		return allowedIPs;
	}

	public boolean isIPRestrictionEnabled()
	{
		return is("IP_RESTRICTION");
	}

	public boolean isIPRestrictionAppliedForPublic()
	{
		return is("APPLYIPRESTRICT_PUBLIC");
	}

	public boolean isPrivateLinkFeatureDisabled()
	{
		return is("PRIVATELINK_ENABLED");
	}

	public boolean isPublicViewFeatureDisabled()
	{
		return is("PUBLICSHARING_ENABLED");
	}

	public boolean isEmailViewFeatureDisabled()
	{
		return is("EMAILVIEW_ENABLED");
	}

	public boolean isShareRestrictionEnabled()
	{
		return is("SHARE_RESTRICTION");
	}

	public boolean isPrivateLinkRestrictionEnabled()
	{
		return is("PRIVATELINK_RESTRICTION");
	}

	public boolean isPublicViewRestrictionEnabled()
	{
		return is("PUBLICVIEW_RESTRICTION");
	}

	public boolean isEmailRestrictionEnabled()
	{
		return is("EMAIL_RESTRICTION");
	}

	public ArrayList<String> getTrustedDomainsForShare()
	{
		return domains("SHARING_TRUSTED_DOMAINS");
	}

	public ArrayList<String> getTrustedDomainsForPvtLink()
	{
		return domains("PVTLINK_TRUSTED_DOMAINS");
	}

	public ArrayList<String> getTrustedDomainsForPublicView()
	{
		return domains("PUBLICVIEW_TRUSTED_DOMAINS");
	}

	public ArrayList<String> getTrustedDomainsForEmails()
	{
		return domains("EMAILVIEW_TRUSTED_DOMAINS");
	}

	static List<String> accessColumns()
	{
		return Collections.unmodifiableList(java.util.Arrays.asList("IP_RESTRICTION", "APPLYIPRESTRICT_PUBLIC", "PUBLICSHARING_ENABLED",
				"PRIVATELINK_ENABLED", "EMAILVIEW_ENABLED", "SHARE_RESTRICTION", "PRIVATELINK_RESTRICTION", "PUBLICVIEW_RESTRICTION", "EMAIL_RESTRICTION"));
	}
}
