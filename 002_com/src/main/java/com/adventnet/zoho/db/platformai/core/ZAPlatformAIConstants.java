package com.adventnet.zoho.db.platformai.core;

public interface ZAPlatformAIConstants {
    public static final Object TOKEN_REVOKED = null /*VAL*/;

    public static final Object TOKEN_ACTIVE = null /*VAL*/;
}
