/*
 * Contract every policy handler implements: add a policy, read it, and run any extra action named
 * by a string.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service;

import com.adventnet.zoho.db.common.ZDBRequest;

import javax.ws.rs.core.Response;

public interface SecurityPolicy {

    Response addPolicy(ZDBRequest request);
    Response getPolicy(ZDBRequest request);
    Response handleMiscAction(String action,ZDBRequest request) throws Exception;
}
