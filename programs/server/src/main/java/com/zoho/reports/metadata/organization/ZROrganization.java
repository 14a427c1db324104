package com.zoho.reports.metadata.organization;

import java.util.Map;

/** An organization's settings (ZROrgProps): each property's name with its value. */
public class ZROrganization
{
	private final Long orgId;
	private final Map<String, String> orgProps;

	public ZROrganization(Long orgId, Map<String, String> orgProps)
	{
		this.orgId = orgId;
		this.orgProps = orgProps;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public Map<String, String> getOrgProps()
	{
		return orgProps;
	}

	/** The property's value; null when it is not set. */
	public String getOrgPropValue(String propName)
	{
		return orgProps.get(propName);
	}
}
