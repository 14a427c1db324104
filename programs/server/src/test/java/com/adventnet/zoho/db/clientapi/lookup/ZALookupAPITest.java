package com.adventnet.zoho.db.clientapi.lookup;

import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.GUEST;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.OWNER;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.config;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The lookup resource of a workspace, called as Jersey calls it. */
public class ZALookupAPITest
{
	@BeforeClass
	public static void signUpWithWorkspace() throws Exception
	{
		ZRAPIResourceTest.signUpWithWorkspace();
	}

	@Test
	public void describesTheWorkspacesTablesToItsOwnerAlone() throws Exception
	{
		ZALookupAPI lookup = new ZALookupAPI();
		lookup.workspaceId = ZRAPIResourceTest.workspaceId;
		Response response = lookup.getDBLookupDetails(request(OWNER, config("{}")));
		JSONObject data = new JSONObject((String) response.getEntity()).getJSONObject("data");
		assertEquals("Sales", data.getString("workspaceName"));
		assertEquals("Orders", data.getJSONArray("tableDetails").getJSONObject(0).getString("tableName"));
		assertEquals(ZRAPIResourceTest.viewId.longValue(), data.getJSONArray("tableDetails").getJSONObject(0).getLong("tableObjId"));
		assertEquals(0, data.getJSONArray("lookupDetails").length());
		try
		{
			lookup.getDBLookupDetails(request(GUEST, config("{}")));
			fail();
		}
		catch (ZDBException e)
		{
			assertEquals("NOT_AUTHORIZED", e.errCode.errorName);
		}
	}
}
