package com.adventnet.zoho.db.platformai.core;

public interface ZAPlatformAIConstants {
    public static final Integer TOKEN_REVOKED = 2;

    public static final Integer TOKEN_ACTIVE = 1;
}
