package com.adventnet.zoho.db.mobilebiapi;

import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.GUEST;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.OWNER;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.config;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.request;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mobile app's settings of a user, kept through the common resource as Jersey calls it. */
public class ZRMobileBICommonResourceTest
{
	@BeforeClass
	public static void signUpWithWorkspace() throws Exception
	{
		ZRAPIResourceTest.signUpWithWorkspace();
	}

	static JSONObject data(Response response)
	{
		assertEquals(200, response.getStatus());
		return new JSONObject(String.valueOf(response.getEntity())).getJSONObject("data");
	}

	@Test
	public void keepsEachUsersAppConfigAndProperties() throws Exception
	{
		ZRMobileBICommonResource resource = new ZRMobileBICommonResource();
		data(resource.addAppConfig(request(OWNER, config("{}")), "{\"theme\":\"dark\"}"));
		assertEquals("dark", data(resource.getAppConfig(request(OWNER, config("{}")))).getJSONObject("appConfig").getString("theme"));
		assertEquals(0, data(resource.getAppConfig(request(GUEST, config("{}")))).getJSONObject("appConfig").length());
		java.util.Map<String, String> params = config("{}");
		params.put("propValue", "42");
		data(resource.addUserProperty(request(OWNER, params), "homeView"));
		assertEquals("42", data(resource.getUserProperty(request(OWNER, config("{}")), "homeView")).getString("propValue"));
		data(resource.updateUserProperty(request(OWNER, config("{}")), "homeView", "43"));
		assertEquals("43", data(resource.getUserProperty(request(OWNER, config("{}")), "homeView")).getString("propValue"));
		data(resource.deleteUserProperty(request(OWNER, config("{}")), "homeView"));
		assertEquals("", data(resource.getUserProperty(request(OWNER, config("{}")), "homeView")).getString("propValue"));
		data(resource.deleteAppConfig(request(OWNER, config("{}"))));
		assertEquals(0, data(resource.getAppConfig(request(OWNER, config("{}")))).getJSONObject("appConfig").length());
	}
}
