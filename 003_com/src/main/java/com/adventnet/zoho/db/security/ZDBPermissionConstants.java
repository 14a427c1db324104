package com.adventnet.zoho.db.security;

public interface ZDBPermissionConstants {
    public static final String READONLY_PERMS = "READONLY_PERMS";
}
