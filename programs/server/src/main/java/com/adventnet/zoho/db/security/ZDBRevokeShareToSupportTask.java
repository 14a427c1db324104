package com.adventnet.zoho.db.security;

public class ZDBRevokeShareToSupportTask {
    public static final String[] REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS = {"ZDBRevokeShareToSupportTask", "com.adventnet.zoho.db.security.ZDBRevokeShareToSupportTask", "DBID"}; // No I18N
}
