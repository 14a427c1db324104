package com.adventnet.zoho.db.clientapi.imageLibrary;

import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;

public class ZAImageLibraryUtil {
    /** The service organization of the user (-9753 for none). */
    public static Long getZSOIDFromZUID(Long id) throws Exception {
        return ZDBServiceOrgAPI.getServiceZSOID(id);
    }
}
