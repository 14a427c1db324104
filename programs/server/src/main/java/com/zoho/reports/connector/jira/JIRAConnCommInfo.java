package com.zoho.reports.connector.jira;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Jira connectors share. */
public class JIRAConnCommInfo extends ConnectorKeyInfo
{
	private static final JIRAConnCommInfo INSTANCE = new JIRAConnCommInfo();

	private JIRAConnCommInfo()
	{
		super(ConnectorService.JIRASOFT_CLOUD);
	}

	public static JIRAConnCommInfo getInstance()
	{
		return INSTANCE;
	}
}
