package com.adventnet.zoho.db.security;

public class ZDBRevokeShareToSupportTask {
    public static final Object[] REVOKE_SHARETOSUPPORT_PERM_SCHEDULE_DETAILS = null /*VAL*/;
}
