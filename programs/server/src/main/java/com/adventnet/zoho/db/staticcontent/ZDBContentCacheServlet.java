package com.adventnet.zoho.db.staticcontent;

import com.adventnet.zoho.db.util.ZDBGeneralUtil;

public class ZDBContentCacheServlet {
    /** The server runs in development mode (development.mode): static files are served as they are, without versions or merging. */
    public static final boolean ISDEVELOPMENTMODE = ZDBGeneralUtil.isDevelopmentMode();
}
