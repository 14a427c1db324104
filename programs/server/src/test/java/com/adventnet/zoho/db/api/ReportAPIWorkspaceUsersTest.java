package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A workspace's users through the report API as web.xml joins it (behind the licence): a new user's first request gives the user an organisation, and a user that a view is shared to sees its folder, another user none. */
public class ReportAPIWorkspaceUsersTest
{
	@BeforeClass
	public static void up() throws Exception
	{
		start();
	}

	@AfterClass
	public static void down() throws Exception
	{
		stop();
	}

	private static long nextUser = 72000000L + System.currentTimeMillis() / 1000 % 100000 * 10;

	private static String[] call(long zuid, String workspace, String action, String... params) throws Exception
	{
		return call(zuid, zuid, workspace, action, params);
	}

	private static String[] call(long zuid, long owner, String workspace, String action, String... params) throws Exception
	{
		return apiAs(zuid, "u" + zuid, "u" + zuid + "@zaop.com", "/api/" + URLEncoder.encode("u" + owner + "@zaop.com", "UTF-8") + (workspace == null ? "" : "/" + workspace), action, params);
	}

	/** The user's own action with the installation's mail settings standing as made (the installation shares to users only then). */
	private static String[] withMail(long zuid, String workspace, String action, String... params) throws Exception
	{
		OPMailUtil.isMailSettingsConfigured = true;
		try
		{
			return call(zuid, workspace, action, params);
		}
		finally
		{
			OPMailUtil.isMailSettingsConfigured = false;
		}
	}

	@Test
	public void aSharedViewsFolderIsListedToItsUserAlone() throws Exception
	{
		long u = nextUser++, guest = nextUser++, stranger = nextUser++;
		// each user has a plan, as in the cloud edition: the tests' general util answers the signed-in user's plan for the owner's, read again after the share
		freePlan(u);
		freePlan(guest);
		freePlan(stranger);
		call(u, null, "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Sales");
		assertTrue(call(u, null, "MYWORKSPACELIST")[1].contains("Sales"));
		call(u, "Sales/Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region\nEast\n");
		withMail(u, "Sales", "SHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", "u" + guest + "@zaop.com", "ZOHO_READ", "true");
		assertTrue(call(guest, u, "Sales", "FOLDERLIST", "ZOHO_OUTPUT_FORMAT", "JSON")[1].contains("\"isDefault\":true"));
		assertTrue(call(stranger, u, "Sales", "FOLDERLIST", "ZOHO_OUTPUT_FORMAT", "JSON")[1].contains("\"result\":[]"));
	}
}
