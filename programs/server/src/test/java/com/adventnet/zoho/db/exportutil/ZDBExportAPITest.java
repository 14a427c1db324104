package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertTrue;

/** The export of all data: the links that its owner is given to the exported files. */
public class ZDBExportAPITest
{
	@Test
	public void aWorkspaceExportedToFilesLinksEachFileUnderItsTable() throws Exception
	{
		ZRAPIResourceTest.signUpWithWorkspace();
		long ws = ZRAPIResourceTest.workspaceId, table = ZRAPIResourceTest.viewId, dfsId = System.nanoTime();
		SQLQueryAPI.execute("INSERT INTO ZDBDataBaseProps (DBID, PROPKEY, PROPVALUE) VALUES (" + ws + ", '" + ZDBExportAPI.EXPORT_TYPE_DB_PROP + "', '2')", null);
		SQLQueryAPI.execute("INSERT INTO ZDBDFSFileConfig (ID, FILEPATH) VALUES (" + dfsId + ", 'export/orders1.csv')", null);
		SQLQueryAPI.execute("INSERT INTO ZRExportAllDataDFS (DFSID, DBID, OBJID, FILENUMBER) VALUES (" + dfsId + ", " + ws + ", " + table + ", 1)", null);
		JSONObject links = ZDBExportAPI.getExportLinksAsJsonObject(ZRAPIResourceTest.OWNER, new ZDBRequestHttpImpl(ZRAPIResourceTest.request(ZRAPIResourceTest.OWNER, new HashMap<String, String>())));
		String link = links.getJSONObject(ZDBExportAPI.TYPE_EXPORT_DFS).getJSONObject(String.valueOf(ws)).getJSONArray(String.valueOf(table)).getString(0);
		assertTrue(link, link.endsWith("DBID=" + ws + "&OBJID=" + table + "&FILENUMBER=1"));
	}
}
