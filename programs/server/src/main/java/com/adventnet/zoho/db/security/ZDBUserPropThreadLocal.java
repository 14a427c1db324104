package com.adventnet.zoho.db.security;

public class ZDBUserPropThreadLocal {
    public int listenerCount;

    public boolean isRedis;
}
