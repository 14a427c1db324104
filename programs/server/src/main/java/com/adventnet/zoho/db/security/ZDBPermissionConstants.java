package com.adventnet.zoho.db.security;

public interface ZDBPermissionConstants {
    /** The permissions of a read-only share: read alone (see ZDBPermissionsHandler for the slots). */
    public static final int[] READONLY_PERMS = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
