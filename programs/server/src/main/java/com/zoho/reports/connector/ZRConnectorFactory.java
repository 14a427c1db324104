package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.desktopcentral.ZRDCCommonInfo;
import com.zoho.reports.connector.desktopcentral.ZRDCConnector;
import com.zoho.reports.connector.restapi.itom.apm.APMCommonInfo;
import com.zoho.reports.connector.restapi.itom.apm.APMConnector;
import com.zoho.reports.connector.restapi.itom.opm.OPMCommonInfo;
import com.zoho.reports.connector.restapi.itom.opm.OPMConnector;
import com.zoho.reports.connector.twitter.ZRTwitterCommonInfo;
import com.zoho.reports.connector.twitter.ZRTwitterConnector;
import com.zoho.reports.connector.zohopeople.ZRZPeopleCommonInfo;
import com.zoho.reports.connector.zohopeople.ZRZPeopleConnector;
import com.zoho.reports.connector.zprojects.ZRZProjectsCommonInfo;
import com.zoho.reports.connector.zprojects.ZRZProjectsConnector;
import com.zoho.reports.connector.crm.CRMConnector;
import com.zoho.reports.connector.jira.JIRAConnector;
import com.zoho.reports.connector.pmp.PMPCommonInfo;
import com.zoho.reports.connector.pmp.PMPConnector;
import com.zoho.reports.connector.quickbooks.ZRQBooksCommonInfo;
import com.zoho.reports.connector.quickbooks.ZRQBooksConnector;
import com.zoho.reports.connector.recruit.RecruitConnector;
import com.zoho.reports.connector.zohobooks.ZRZBooksConnector;
import com.zoho.reports.connector.zohocrm.ZRZohoCRMConnector;
import com.zoho.reports.connector.zohodesk.ZRZDeskConnector;

/** The connector classes of each service group (ConnectorService's groups). */
public class ZRConnectorFactory
{
	private static final String[] GROUPS = {ConnectorService.APM.getGroup(), ConnectorService.OPM.getGroup(), ConnectorService.DESKTOP_CENTRAL_OP.getGroup(), ConnectorService.TWITTER.getGroup(), ConnectorService.ZOHOPEOPLE.getGroup(), ConnectorService.ZP.getGroup(),
		ConnectorService.RECRUIT.getGroup(), ConnectorService.ZBOOKS.getGroup(), ConnectorService.CRM.getGroup(), ConnectorService.ZOHOCRM.getGroup(), ConnectorService.ZOHODESK.getGroup(), ConnectorService.QUICKBOOKS.getGroup(),
		ConnectorService.PASSWORDMANAGERPRO.getGroup(), ConnectorService.JIRASOFT_OP.getGroup()};
	/** Groups whose service pushes the data (PushConnector). */
	private static final java.util.List<String> PUSH_GROUPS = java.util.Arrays.asList(ConnectorService.RECRUIT.getGroup(), ConnectorService.ZBOOKS.getGroup(),
		ConnectorService.CRM.getGroup(), ConnectorService.ZOHOCRM.getGroup(), ConnectorService.ZOHODESK.getGroup(), ConnectorService.JIRASOFT_OP.getGroup());

	public static ConnectorCommonInfo getConnectorCommonInfo(String group) throws ZDBException
	{
		if (ConnectorService.APM.getGroup().equals(group))
		{
			return APMCommonInfo.getInstance();
		}
		if (ConnectorService.OPM.getGroup().equals(group))
		{
			return OPMCommonInfo.getInstance();
		}
		if (ConnectorService.DESKTOP_CENTRAL_OP.getGroup().equals(group))
		{
			return ZRDCCommonInfo.getInstance();
		}
		if (ConnectorService.TWITTER.getGroup().equals(group))
		{
			return ZRTwitterCommonInfo.getInstance();
		}
		if (ConnectorService.ZOHOPEOPLE.getGroup().equals(group))
		{
			return ZRZPeopleCommonInfo.getInstance();
		}
		if (ConnectorService.ZP.getGroup().equals(group))
		{
			return ZRZProjectsCommonInfo.getInstance();
		}
		if (ConnectorService.QUICKBOOKS.getGroup().equals(group))
		{
			return ZRQBooksCommonInfo.getInstance();
		}
		if (ConnectorService.PASSWORDMANAGERPRO.getGroup().equals(group))
		{
			return PMPCommonInfo.getInstance();
		}
		if (PUSH_GROUPS.contains(group))
		{
			return PushConnectorCommonInfo.getInstance(group);
		}
		for (ConnectorService service : ConnectorService.values())
		{
			if (service.getGroup().equals(group))
			{
				return new AbsentGroupInfo(group);
			}
		}
		throw new ZDBException(ConnectorErrorCodes.CONN_UNKNOWN_CONNECTOR_KEY, new Object[] {group}, null);
	}

	/** A group that ConnectorService names and whose connector this program doesn't hold: none of its services is enabled. */
	private static final class AbsentGroupInfo extends ConnectorCommonInfo
	{
		AbsentGroupInfo(String group)
		{
			super(group);
		}

		@Override
		public boolean isEnabled(ZDBRequest req, String service)
		{
			return false;
		}

		@Override
		public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_UNKNOWN_CONNECTOR_KEY, new Object[] {group}, null);
		}

		@Override
		public String[] getInitialFetchSchDetails()
		{
			return null;
		}

		@Override
		public String[] getSyncFetchSchDetails()
		{
			return null;
		}

		@Override
		public String[] getSyncNowSchDetails()
		{
			return null;
		}

		@Override
		public String getDisplayName(ZDBRequest req, String service)
		{
			return service;
		}
	}

	/** The connector of the given id, of the given group. */
	public static Connector getConnector(String group, long connDBInfoId, ZDBRequest req) throws Exception
	{
		if (ConnectorService.APM.getGroup().equals(group))
		{
			return new APMConnector(connDBInfoId, req);
		}
		if (ConnectorService.OPM.getGroup().equals(group))
		{
			return new OPMConnector(connDBInfoId, req);
		}
		if (ConnectorService.DESKTOP_CENTRAL_OP.getGroup().equals(group))
		{
			return new ZRDCConnector(connDBInfoId, req);
		}
		if (ConnectorService.TWITTER.getGroup().equals(group))
		{
			return new ZRTwitterConnector(connDBInfoId, req);
		}
		if (ConnectorService.ZOHOPEOPLE.getGroup().equals(group))
		{
			return new ZRZPeopleConnector(connDBInfoId, req);
		}
		if (ConnectorService.ZP.getGroup().equals(group))
		{
			return new ZRZProjectsConnector(connDBInfoId, req);
		}
		if (ConnectorService.QUICKBOOKS.getGroup().equals(group))
		{
			return new ZRQBooksConnector(connDBInfoId, req);
		}
		if (ConnectorService.PASSWORDMANAGERPRO.getGroup().equals(group))
		{
			return new PMPConnector(connDBInfoId, req);
		}
		if (ConnectorService.JIRASOFT_OP.getGroup().equals(group))
		{
			return new JIRAConnector(connDBInfoId, req);
		}
		if (ConnectorService.RECRUIT.getGroup().equals(group))
		{
			return new RecruitConnector(connDBInfoId, req);
		}
		if (ConnectorService.ZBOOKS.getGroup().equals(group))
		{
			return new ZRZBooksConnector(connDBInfoId, req);
		}
		if (ConnectorService.CRM.getGroup().equals(group))
		{
			return new CRMConnector(connDBInfoId, req);
		}
		if (ConnectorService.ZOHOCRM.getGroup().equals(group))
		{
			return new ZRZohoCRMConnector(connDBInfoId, req);
		}
		if (ConnectorService.ZOHODESK.getGroup().equals(group))
		{
			return new ZRZDeskConnector(connDBInfoId, req);
		}
		throw new ZDBException(ConnectorErrorCodes.CONN_UNKNOWN_CONNECTOR_KEY, new Object[] {group}, null);
	}

	/** The common info of the group one of whose services is sold as the given add-on plan, or null. */
	public static ConnectorCommonInfo getCommonInfoFromAddOnPlanId(Long planId) throws ZDBException
	{
		for (String group : GROUPS)
		{
			ConnectorCommonInfo info = getConnectorCommonInfo(group);
			for (String service : info.getServiceList())
			{
				if (planId != null && info.getConnectorPlanID(service) == planId)
				{
					return info;
				}
			}
		}
		return null;
	}
}
