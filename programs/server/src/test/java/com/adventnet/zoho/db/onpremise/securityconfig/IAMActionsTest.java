package com.adventnet.zoho.db.onpremise.securityconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgAPI;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import org.junit.Test;

/** The security settings' IP restriction, over the organisations under the partner organisation. */
public class IAMActionsTest
{
	@Test
	public void aListWithAnEntryWithoutADashChangesNoOrganisation() throws Exception
	{
		ScheduledRun.start();
		OrgAPI orgAPI = new OrgAPI();
		if (IAMDirectory.getUser("admin") == null)
		{
			orgAPI.addPartnersOrg(-1L, "partner", null, null, ZROPUtil.PARTNER_ADMIN, "Secret#123", null, "admin", false);
		}
		long partner = ZROPUtil.getPartnerOrgId();
		String name = "iporg" + System.nanoTime();
		orgAPI.addPartnersOrg(partner, name, null, name + ".example.com", name + "@example.com", "Secret#123", null, null, false);
		IAMActions actions = new IAMActions();
		try
		{
			actions.addIPRestrictionPolicy(new String[] {"10.0.0.1-10.0.0.9"}, false);
			try
			{
				actions.addIPRestrictionPolicy(new String[] {"10.0.0.20", "10.0.0.30-10.0.0.39"}, false);
				fail("an entry without a dash is refused");
			}
			catch (RuntimeException expected)
			{
			}
			for (Org org : ZROPUtil.getAllOrgs())
			{
				assertEquals(String.valueOf(org.getZOID()), 1, orgAPI.getAllowedIPsForOrg(org.getZOID()).size());
			}
		}
		finally
		{
			actions.deleteIPRestrictionPolicy();
		}
	}
}
