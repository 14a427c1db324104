package com.adventnet.zoho.db.util;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpClientUtil {
    /** Whether the URL answers (any HTTP status) within ten seconds, through the proxy when one is given. */
    public static Boolean checkConnectivity(String name, Object obj) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(name);
            con = (HttpURLConnection) (obj instanceof Proxy ? url.openConnection((Proxy) obj) : url.openConnection());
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
