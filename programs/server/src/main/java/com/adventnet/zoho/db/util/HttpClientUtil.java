package com.adventnet.zoho.db.util;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpClientUtil {
    /** Whether the URL answers (any HTTP status) within ten seconds, through the proxy when one is given. */
    public static Boolean checkConnectivity(String address, Object proxy) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(address);
            con = (HttpURLConnection) (proxy instanceof Proxy ? url.openConnection((Proxy) proxy) : url.openConnection());
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("HEAD"); // No I18N
            return con.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
