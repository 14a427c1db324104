package com.zoho.reports.agent;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

/** A data agent that a user installed on one of his machines, as the ZDBAgent table keeps it. */
public class ZRAgent implements ZRAgentConstants
{
	private final Long id;
	private final String hostName;
	private final String displayName;
	private final AgentStatus status;
	private final long ownerZUID;
	private final String version;
	private final long updatedTime;

	public ZRAgent(Long id, String hostName, String displayName, AgentStatus status, long ownerZUID, String version, long updatedTime)
	{
		this.id = id;
		this.hostName = hostName;
		this.displayName = displayName;
		this.status = status;
		this.ownerZUID = ownerZUID;
		this.version = version;
		this.updatedTime = updatedTime;
	}

	/** An agent from a ZDBAgent row read by the query ZRGetAgent (ID, HOST_NAME, DISPLAY_NAME, AGENT_STATUS, OWNER_ZUID, VERSION, UPDATED_TIME). */
	static ZRAgent fromRow(Object[] row)
	{
		int statusCode = row[3] == null ? AgentStatus.DISABLED.ordinal() : ((Number) row[3]).intValue();
		return new ZRAgent(((Number) row[0]).longValue(), (String) row[1], (String) row[2], AgentStatus.values()[statusCode],
				((Number) row[4]).longValue(), (String) row[5], row[6] == null ? 0L : ((Number) row[6]).longValue());
	}

	public Long getId()
	{
		return id;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public AgentStatus getStatus()
	{
		return status;
	}

	public long getOwnerZUID()
	{
		return ownerZUID;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * The status shown to users: an enabled agent that has not reported within the setting
	 * agent.disconnect.after.millis (default ten minutes) shows as disconnected.
	 */
	public AgentStatus getDisplayStatus()
	{
		if (status == AgentStatus.ENABLED && updatedTime > 0)
		{
			long limit = Long.parseLong(ZDBGlobalSettings.get("agent.disconnect.after.millis", "600000"));
			if (System.currentTimeMillis() - updatedTime > limit)
			{
				return AgentStatus.DISCONNECTED;
			}
		}
		return status;
	}
}
