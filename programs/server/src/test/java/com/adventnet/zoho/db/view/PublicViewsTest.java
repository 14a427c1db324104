package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Making views public through the public permissions screen, in the web app that ScreensTest starts. */
public class PublicViewsTest
{
	@BeforeClass
	public static void startWebApp() throws Exception
	{
		ScreensTest.startWebApp();
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		ScreensTest.stopWebApp();
	}

	/** The screen's MAKEPUBLIC event stores the view's share to the public visitor (-20) and its public level, and marks the workspace public and listed (the public list shows it, the screen the stored permissions); made public again, the share is edited, not doubled. */
	@Test
	public void makePublicStoresTheShareAndListsTheWorkspace() throws Exception
	{
		String name = "Public " + System.nanoTime();
		long dbId = ScreensTest.workspace(name);
		long objId = ScreensTest.table(dbId, "Sales", "<COLUMN FIELDNAME=\"region\" DATATYPE=\"1\"/>")[0];
		for (int i = 0; i < 2; i++)
		{
			String[] made = ScreensTest.request("POST", "/ZDBPublicPermissionsController.cc", "ZDBACTION", "MAKEPUBLIC", "DBID", String.valueOf(dbId), "OBJIDS", String.valueOf(objId),
					"PERMISSIONS", "1$1$0$0$0$0$0$0$0$0$0$0$0$0$0", "INHERITPARENTCRITERIA", "false", "ISLISTED", "true");
			assertEquals(made[1], "200", made[0]);
		}
		assertEquals(1L, ((Number) ScreensTest.value("SELECT COUNT(*) FROM ZDBViewPermission WHERE OBJID = ? AND SHAREDTO = -20 AND CANREAD = 1", objId)).longValue());
		assertEquals(1, ((Number) ScreensTest.value("SELECT PUBLICPERMLEVEL FROM ZDBDBObject WHERE ID = ?", objId)).intValue());
		assertEquals(Boolean.TRUE, ScreensTest.value("SELECT ISPUBLIC AND ISLISTED FROM ZDBSharedDatabase WHERE ID = ?", dbId));
		String[] list = ScreensTest.request("GET", "/ListDatabasesController.cc", "LISTTYPE", "PUBLIC");
		assertTrue(list[1], list[1].contains(name));
		String[] screen = ScreensTest.request("GET", "/ZDBPublicPermissionsController.cc", "ZDBACTION", "MAKETHISVIEWPUBLIC", "DBID", String.valueOf(dbId), "OBJID", String.valueOf(objId));
		assertEquals(screen[1], "200", screen[0]);
		assertTrue(screen[1], screen[1].contains("<th>PUBLICPERM</th><td>true,true,false") && screen[1].contains("<th>ISLISTED</th><td>true</td>"));
	}
}
