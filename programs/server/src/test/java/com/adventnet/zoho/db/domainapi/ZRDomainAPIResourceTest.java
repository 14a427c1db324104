package com.adventnet.zoho.db.domainapi;

import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.OWNER;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.config;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.request;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client portal domain resource, called as Jersey calls it. */
public class ZRDomainAPIResourceTest
{
	@BeforeClass
	public static void signUpWithWorkspace() throws Exception
	{
		ZRAPIResourceTest.signUpWithWorkspace();
	}

	static String data(Response response)
	{
		assertEquals(200, response.getStatus());
		return new JSONObject(String.valueOf(response.getEntity())).get("data").toString();
	}

	/** Only the admin of a client portal sets and reads its password policy; a user who runs none gets none. */
	@Test
	public void passwordPolicyIsAPortalAdminsAlone() throws Exception
	{
		ZRDomainAPIResource resource = new ZRDomainAPIResource();
		assertEquals("passwordPolicyNotSet", data(resource.enableOrUpdatePasswordPolicyConfig(request(OWNER, config("{}")), "{\"MIN_PASSWORD_LENGTH\":12}")));
		assertEquals("passwordPolicyNotSet", data(resource.getPasswordPolicyConfig(request(OWNER, config("{}")))));
	}

	/** A call the framework refuses itself, such as one to an unknown path, keeps its status rather than becoming an internal error. */
	@Test
	public void frameworkRefusalKeepsItsStatus() throws Exception
	{
		assertEquals(404, new ZRDomainAPIExceptionMapper().toResponse(new NotFoundException()).getStatus());
	}
}
