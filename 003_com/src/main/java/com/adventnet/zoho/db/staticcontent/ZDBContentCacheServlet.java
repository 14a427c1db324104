package com.adventnet.zoho.db.staticcontent;

public class ZDBContentCacheServlet {
    public static final String ISDEVELOPMENTMODE = "ISDEVELOPMENTMODE";
}
