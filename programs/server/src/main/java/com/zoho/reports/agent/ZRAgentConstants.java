package com.zoho.reports.agent;

import com.zoho.sas.container.AppResources;
import java.io.File;

/** Settings of users' data agents. */
public interface ZRAgentConstants
{
	/** Where the logs that agents upload are kept, one folder per user and agent. */
	String AGENT_LOGS_FOLDER = AppResources.getProperty("server.dir") + File.separator + "compressedLogs" + File.separator;

	enum AgentStatus
	{
		ENABLED, DISABLED, DISCONNECTED
	}
}
