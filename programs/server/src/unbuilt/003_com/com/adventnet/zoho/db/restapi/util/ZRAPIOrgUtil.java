package com.adventnet.zoho.db.restapi.util;

import com.adventnet.iam.ServiceOrg;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;

import java.util.List;

public class ZRAPIOrgUtil {
	
	// Returns the org ID (zsoid) of the user.
	// If no org is set for the user (null or -9753), the 1st Org ID in the list of orgs the user is in is given.
	
	public static Long getOrgIdForUser(ZDBRequest req) throws Exception {
		Long zuId = req.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// A stored value of -9753 is treated the same as no org.
		if(zsoId == null || zsoId.longValue() == -9753L) {
			List<ServiceOrg> sOrgs = ZDBServiceOrgAPI.getOrgListForUSer(zuId);
			// A user who is in no org gets a clear error instead of an org ID.
			if(sOrgs.isEmpty()) {
				throw new Exception("User does not belong to any org");
			}
			zsoId = sOrgs.get(0).getZSOID();
		}
		return zsoId;
	}
}
