package com.adventnet.zoho.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

public class IntegrationAPIClientTest
{
	@Test
	public void createTableUploadsTheCsvAndReturnsTheNewTableId() throws Exception
	{
		File csv = File.createTempFile("rows", ".csv");
		Files.writeString(csv.toPath(), "Region,Sales\nEast,10\n");
		try (ApiServer server = new ApiServer(req -> new String[] {"200", ApiServer.importAnswer(1, "")}))
		{
			IntegrationAPIClient client = new IntegrationAPIClient("acc-token");
			client.setReportServerURL(server.url());
			HashMap types = new HashMap();
			types.put("Sales", "NUMBER");
			assertEquals(Long.valueOf(42), client.createTable(7L, "Orders", types, null, csv));
			String[] req = server.requests.get(0);
			assertTrue(req[0], req[0].startsWith("/integapi?ZOHO_ACTION=IMPORT&ZOHO_OUTPUT_FORMAT=XML"));
			assertTrue(req[1], req[1].contains("Authorization=[Zoho-oauthtoken acc-token]"));
			for (String part : new String[] {"East,10", "TRUNCATEADD", "Orders", "ZOHO_COLUMNTYPE\"", "NUMBER"})
			{
				assertTrue(part, req[2].contains(part));
			}
		}
	}

	@Test
	public void anErrorAnswerBecomesServerExceptionAndATicketGoesAsQueryParameters() throws Exception
	{
		try (ApiServer server = new ApiServer(req -> new String[] {"400", "<response action=\"CREATEDB\"><error><code>7101</code><message>Workspace exists</message></error></response>"}))
		{
			IntegrationAPIClient client = new IntegrationAPIClient("t k", "svc", "9");
			client.setReportServerURL(server.url());
			try
			{
				client.createDataBase("Sales", null);
				fail();
			}
			catch (ServerException e)
			{
				assertEquals(7101, e.getErrorCode());
				assertEquals("Workspace exists", e.getMessage());
			}
			String query = server.requests.get(0)[0];
			assertTrue(query, query.endsWith("&iscticket=t%20k&iscscope=svc&isczuid=9"));
			assertFalse(query, query.contains("authtoken"));
		}
	}
}
