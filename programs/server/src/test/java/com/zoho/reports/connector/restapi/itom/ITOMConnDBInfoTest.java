package com.zoho.reports.connector.restapi.itom;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.restapi.itom.apm.APMDBInfo;
import com.zoho.reports.connector.restapi.itom.opm.OPMDBInfo;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server-monitoring connectors' rows, as their syncs read them by the names that their DBInfo classes give. */
public class ITOMConnDBInfoTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ReportAPITestSupport.stop();
	}

	/** A connector of the service on a new workspace, its own row added as its setup adds it; returns its id. */
	private static long connector(String service, String template) throws Exception
	{
		String ws = service + " " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		long id = System.nanoTime();
		ConnectorUtil.insConnectorDBInfo(id, Long.parseLong(rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0)), ConnectorConstants.CONN_DB_SYNC_SUCCESS, "UTC",
				"10,00_daily", 0, 0L, 12, ws, 0, "", ReportAPITestSupport.admin.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, 0);
		SQLQueryAPI.executeUpdate(template, new Object[][] {{"CONNDBINFOID", id}, {"HOST", "127.0.0.1"}, {"PORT", "8443"}, {"PROTOCOL", "https:"}, {"APIKEY", "key"}, {"BUILDNUMBER", 13010}, {"INITIALSYNCFROM", 0L}}, null);
		return id;
	}

	/** The APM sync's upgrade check: the build numbers are read back as the integers that were stored, the previous ones once recorded. */
	@Test
	public void apmRowKeepsItsBuildNumbers() throws Exception
	{
		long id = connector(ConnectorService.APM.getService(), "AddAPMDBInfo");
		ZDBRequestInternalThreadImpl req = new ZDBRequestInternalThreadImpl("admin", ReportAPITestSupport.admin.getPrimaryEmail(), null, ReportAPITestSupport.admin.getZUID());
		new APMDBInfo(id, req).setPreviousApmBuild(13000);
		APMDBInfo info = new APMDBInfo(id, req);
		assertEquals("https://127.0.0.1:8443 key 13010 13000 0", info.getBaseURL() + " " + info.getAccessToken() + " " + info.getBuildNumber() + " " + info.getPreviousApmBuild() + " " + info.getPreviousAplusBuild());
	}

	@Test
	public void opmRowIsRead() throws Exception
	{
		long id = connector(ConnectorService.OPM.getService(), "AddOPMDBInfo");
		OPMDBInfo info = new OPMDBInfo(id, new ZDBRequestInternalThreadImpl("admin", ReportAPITestSupport.admin.getPrimaryEmail(), null, ReportAPITestSupport.admin.getZUID()));
		assertEquals("https://127.0.0.1:8443 key 13010", info.getBaseURL() + " " + info.getAccessToken() + " " + info.getBuildNumber());
	}
}
