package com.zoho.reports.agent;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of the tasks sent to a user's data agent. */
public interface ZRAgentAPIErrorCodes
{
	ZDBErrorCode ERROR_REACHING_AGENT = new ZDBErrorCode(25401, "ERROR_REACHING_AGENT", "zrpt.javaerr.agent.error_reaching_agent", 500);
	ZDBErrorCode AGENT_DISCONNECTED = new ZDBErrorCode(25402, "AGENT_DISCONNECTED", "zrpt.javaerr.agent.agent_disconnected", 400);
	/** The agent's bridge answered with an error; {0} its reason. */
	ZDBErrorCode ERROR_FROM_DATABRIDGE = new ZDBErrorCode(25403, "ERROR_FROM_DATABRIDGE", "zrpt.javaerr.agent.error_from_databridge", 400);
}
