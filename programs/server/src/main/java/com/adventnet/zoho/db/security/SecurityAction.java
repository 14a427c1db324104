package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;

import java.util.ArrayList;

public class SecurityAction {
    /**
     * Ends the database's share to the support team: the support mail id loses its permissions and
     * the database is no longer marked as shared to support.
     */
    public static void revokeShareToSupport(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        String supportMailId = request.getDomainMap().getShareToSupportMailid();
        ZDBSecurityAPI.removeUserPermissionsForDB(dbId, new String[] {supportMailId});
        AdminAction.delDBProps(ZDBSecurityConstants.SHARETOSUPPORTDBPROP, dbId, request);
    }

    /** The views that the support team's members created in the shared database become its owner's. */
    public static void transferViewToAdminForShareSupportDB(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        ZDBSecurityAPI.changeOwnershipToAdminForRemovedUserViews(new ArrayList<Long>(ZDBSecurityProvider.zrSupportAdminMembersZUID()), dbId, request);
    }
}
