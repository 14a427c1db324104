package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

/** Who may ask questions over which parts of a workspace's data model. */
public class ZRNLPDataModelAPIUtil {
    /** The workspace's owners and admins see every table; others the tables they may read. */
    public static boolean hasViewPermission(Long tblObjId, Long dbId, ZDBRequest request) throws Exception {
        return isDBAdminOrDBOwner(dbId, request) || ZDBSecurityAPI.isOperationAllowed(tblObjId, request, "CANREAD"); // No I18N
    }

    public static boolean isDBAdminOrDBOwner(Long dbId, ZDBRequest request) throws Exception {
        return ZDBSecurityAPI.isUserDBOwner(dbId, request.getZUID(), request);
    }
}
