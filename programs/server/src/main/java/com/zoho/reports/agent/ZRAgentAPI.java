package com.zoho.reports.agent;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Users' data agents: looking them up and checking who may send them tasks. */
public class ZRAgentAPI implements ZRAgentConstants
{
	/** The agent that runs inside the on-premise server itself. */
	public static final ZRAgent LOCAL_AGENT_OBJ = new ZRAgent(-1L, localHostName(), "Local Agent", AgentStatus.ENABLED, -1L, null, 0L);
	/** Stands for a connection whose agent is gone; tasks to it are refused. */
	public static final ZRAgent DISABLED_AGENT_OBJ = new ZRAgent(-2L, "", "Disabled Agent", AgentStatus.DISABLED, -1L, null, 0L);

	private static String localHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}

	/** The agent of the id; a ZDBException (agent disconnected) when there is none. */
	public static ZRAgent getAgentObj(Long agentId) throws Exception
	{
		if (LOCAL_AGENT_OBJ.getId().equals(agentId))
		{
			return LOCAL_AGENT_OBJ;
		}
		if (DISABLED_AGENT_OBJ.getId().equals(agentId))
		{
			return DISABLED_AGENT_OBJ;
		}
		String sql = SQLQueryAPI.getSQLString("ZRGetAgent", new Object[][] {{"AGENTID", agentId}});
		Object[] row = SQLQueryAPI.getFirstResultAsArray(sql, null);
		if (row == null)
		{
			throw new ZDBException(ZRAgentAPIErrorCodes.AGENT_DISCONNECTED);
		}
		return ZRAgent.fromRow(row);
	}

	/**
	 * The agent of the id as one of the organization zsoId (-1 for any): an agent whose owner is
	 * in another organization is not found there.
	 */
	public static ZRAgent getAgentObj(Long agentId, Long zsoId, ZDBRequest req) throws Exception
	{
		ZRAgent agent = getAgentObj(agentId);
		if (zsoId != null && zsoId > 0 && agent.getOwnerZUID() > 0 && !zsoId.equals(ZDBServiceOrgAPI.getIfZsoIdExist(agent.getOwnerZUID())))
		{
			throw new ZDBException(ZRAgentAPIErrorCodes.AGENT_DISCONNECTED);
		}
		return agent;
	}

	/** The agents the user owns and those shared to him. */
	public static List<ZRAgent> getInstalledAgent(Long zuId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetAgentsOfUser", new Object[][] {{"ZUID", zuId}});
		List<ZRAgent> agents = new ArrayList<>();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			agents.add(ZRAgent.fromRow(row));
		}
		return agents;
	}

	/** Only the agent's owner or an administrator of the owner's organization may use an agent outside a workspace. */
	public static void validateAgentOwnerOrAnalyticsAdmin(long agentId, ZDBRequest req) throws Exception
	{
		ZRAgent agent = getAgentObj(agentId);
		long zuId = req.getZUID();
		if (agent.getOwnerZUID() == zuId)
		{
			return;
		}
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(agent.getOwnerZUID());
		if (zsoId != null && zsoId > 0 && ZDBSecurityAPI.isOrgAdmin(zuId, zsoId, req))
		{
			return;
		}
		ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
	}

	/**
	 * A task for a workspace's data may go to the agent when the agent is enabled and belongs to
	 * the workspace's owner or one of its administrators, or is shared to the owner.
	 */
	public static void validateOrgUserToSendAgentTask(Long agentId, Long dbId, ZDBRequest req) throws Exception
	{
		ZRAgent agent = getAgentObj(agentId);
		if (agent.getStatus() != AgentStatus.ENABLED)
		{
			throw new ZDBException(ZRAgentAPIErrorCodes.AGENT_DISCONNECTED);
		}
		if (agent == LOCAL_AGENT_OBJ)
		{
			return;
		}
		long dbOwner = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
		if (agent.getOwnerZUID() == dbOwner || ZDBSecurityAPI.isAdminMember(dbId, agent.getOwnerZUID(), req))
		{
			return;
		}
		for (ZRAgent shared : getInstalledAgent(dbOwner))
		{
			if (shared.getId().equals(agentId))
			{
				return;
			}
		}
		ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
	}

	/**
	 * Reads a map back from its printed form, "{a=[1], b=[2, 3]}": each value without its
	 * brackets ("2, 3"). A comma inside brackets does not end an entry.
	 */
	public static Map<String, String> convertStringToMap(String mapString)
	{
		Map<String, String> map = new LinkedHashMap<>();
		String s = mapString == null ? "" : mapString.trim();
		if (s.startsWith("{") && s.endsWith("}"))
		{
			s = s.substring(1, s.length() - 1);
		}
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			char c = i < s.length() ? s.charAt(i) : ',';
			if (c == '[')
			{
				depth++;
			}
			else if (c == ']')
			{
				depth--;
			}
			else if (c == ',' && depth == 0)
			{
				String entry = s.substring(start, i).trim();
				start = i + 1;
				int eq = entry.indexOf('=');
				if (eq < 0)
				{
					continue;
				}
				String value = entry.substring(eq + 1).trim();
				if (value.startsWith("[") && value.endsWith("]"))
				{
					value = value.substring(1, value.length() - 1);
				}
				map.put(entry.substring(0, eq).trim(), value);
			}
		}
		return map;
	}
}
