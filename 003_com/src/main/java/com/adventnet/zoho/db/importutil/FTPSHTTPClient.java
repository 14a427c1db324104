package com.adventnet.zoho.db.importutil;

import javax.net.ssl.SSLContext;

public class FTPSHTTPClient {
    public FTPSHTTPClient(String name, int num, String name2, String name3, boolean flag) {
        throw new UnsupportedOperationException("FTPSHTTPClient constructor not written yet");
    }

    public FTPSHTTPClient(String name, int num, String name2, String name3, boolean flag, SSLContext sSLContext) {
        throw new UnsupportedOperationException("FTPSHTTPClient constructor not written yet");
    }
}
