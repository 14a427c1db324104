package com.adventnet.zoho.db.security;

public class ZDBUserPropThreadLocal {
    public boolean listenerCount;

    public boolean isRedis;
}
