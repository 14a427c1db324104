/*
 * Declares what a managed service offers: setup, install, start, stop, upgrade and status calls
 * that take a request and return JSON, plus access to its agent file, auth token and settings
 * adapter, action routing and a running check.
 */
package com.adventnet.zoho.db.onpremise.microservices;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.File;

import org.json.JSONObject;

public interface MicroService {
    JSONObject preSetup( ZDBRequest request);

    JSONObject installService(ZDBRequest request);

    JSONObject startService(ZDBRequest request);

    JSONObject stopService(ZDBRequest request);

    File getGrpcAgentFile();

    String getServiceAuthToken() throws Exception;

    JSONObject upgrade(ZDBRequest request);

    JSONObject getStatus(ZDBRequest request);

    JSONObject performOperations(ZDBRequest request);

    ServiceSettingsAdapter getAdapter();

    boolean isServiceRunning();
}
