package com.zoho.reports.auditlog;

/**
 * The audit rule that matched a request: the activity-log action the request is recorded under.
 * The request carries it as the AUDITRULEOBJ attribute.
 */
public class ZRAuditRule
{
	private final String auditLogAction;

	public ZRAuditRule(String auditLogAction)
	{
		this.auditLogAction = auditLogAction;
	}

	public String getAuditLogAction()
	{
		return auditLogAction;
	}
}
