/*
 * Handles the IP restriction policy: addPolicy reads an action parameter and either adds the given
 * IP ranges or deletes the policy through IAMActions, getPolicy returns the current policy, and
 * handleMiscAction is refused. IAMActions errors are logged and turned into failure responses.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.policies;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.securityconfig.IAMActions;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PolicyUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.model.SecurityActions;
import com.adventnet.zoho.db.onpremise.securityconfig.service.SecurityPolicy;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class IPRestrictionPolicy extends PolicyUtil implements SecurityPolicy {

    private static final Logger LOGGER = Logger.getLogger(IPRestrictionPolicy.class.getName());
    private final IAMActions iamActions = new IAMActions();

    @Override
    public Response addPolicy(ZDBRequest request) {
        // A missing action throws NullPointerException inside fromString, an unknown one throws
        // IllegalArgumentException, and a known action other than ADD or DELETE throws
        // RuntimeException; none of these are caught here.
        SecurityActions action = SecurityActions.fromString(request.getParameter("action"));
        switch (action) {
            case ADD:
                return addIPRestrictionPolicy(request);
            case DELETE:
                return deleteIPRestrictionPolicy();
            default:
                throw new RuntimeException("Invalid action: " + action);
        }
    }

    @Override
    public Response getPolicy(ZDBRequest request) {
        try {
            return getSuccessResponse(iamActions.getIPRestrictionPolicy());
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            LOGGER.log(Level.SEVERE, "Failed to fetch IP restriction policy due to exception : {0}", e.getMessage());
            return getFailureResponse("Unable to fetch IP restriction policy details.");
        }
    }

    @Override
    public Response handleMiscAction(String action, ZDBRequest request) throws Exception {
        // Every call is rejected, since this policy takes no extra actions.
        throw new RuntimeException("Not Allowed");
    }

    /**
     * This will return success if added successfully.
     * Or might return failure if error in params or if adding throws error.
     */
    private Response addIPRestrictionPolicy(ZDBRequest request){
        // The ranges go to IAMActions without checks here, and enableForAdmin is false unless the
        // request sets it.
        String[] ipRanges = request.getParameterValues("ipranges");
        boolean enableForAdmin = request.getBooleanParam("enableForAdmin",false);
        try {
            iamActions.addIPRestrictionPolicy(ipRanges,enableForAdmin);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failed to add IP restriction policy due to exception : {0}",e.getMessage());
            return getFailureResponse("Failed to add IP restriction policy. Please try again.");
        }
      return getSuccessResponse("IP restriction policy has been added/updated successfully.");
    }

    private Response deleteIPRestrictionPolicy(){
        try {
            // Deleting reads nothing from the request.
            iamActions.deleteIPRestrictionPolicy();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failed to delete IP restriction policy due to exception : {0}",e.getMessage());
            return getFailureResponse("Failed to delete IP restriction policy. Please try again.");
        }
        return getSuccessResponse("IP restriction policy has been deleted successfully.");
    }
}
