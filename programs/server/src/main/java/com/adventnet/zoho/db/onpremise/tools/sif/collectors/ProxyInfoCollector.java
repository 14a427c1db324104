/*
 * Prints the stored proxy settings and checks whether the host and port can be reached. An empty
 * stored object prints "not configured" instead.
 */
package com.adventnet.zoho.db.onpremise.tools.sif.collectors;

import com.adventnet.zoho.db.onpremise.server.util.ProxyUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportInfoCollector;
import com.google.gson.JsonObject;

import java.io.PrintStream;
import java.sql.Connection;

/**
 * Collects proxy configuration information
 */
public class ProxyInfoCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("***************************PROXY CONFIGURATION:***************************");

            JsonObject jsonObject = ProxyUtil.loadProxyData();
            // Missing keys fall back to defaults: an empty host, port 0, an empty user and type
            // -1.
            if (!jsonObject.entrySet().isEmpty()) {
                String host = jsonObject.has("host") ? jsonObject.get("host").getAsString() : "";
                // The port is parsed from its string form. A non-numeric value throws
                // NumberFormatException, which ends in the error line below.
                int port = jsonObject.has("port") ? Integer.parseInt(jsonObject.get("port").getAsString()) : 0;
                String username = jsonObject.has("username") ? jsonObject.get("username").getAsString() : "";
                int proxyType = jsonObject.has("proxytype") ? jsonObject.get("proxytype").getAsInt() : -1;
                String reachable = String.valueOf(ProxyUtil.validateProxyConnection(host, port));

                printer.println("Proxy Host: " + host);
                printer.println("Proxy Port: " + port);
                printer.println("Reachable: " + reachable);
                printer.println("Proxy User: " + username);
                // Only type 0 counts as disabled; any other value, including the default -1,
                // prints "Enable".
                printer.println("Proxy Status: " + ((proxyType == 0) ? "Disable" : "Enable"));
            } else {
                printer.println("Proxy not configured yet");
            }
        } catch (Exception e) {
            printer.println("Error collecting proxy information: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Proxy Configuration";
    }
}
