/*
 * Routes security-control requests by their action parameter to a handler from
 * SecurityControlsFactory. That handler saves or reads its control's configuration and supplies
 * its own success and failure messages. Any exception, such as an action that cannot be resolved,
 * is logged and returned as a generic failure response, and handleMiscAction is refused.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.policies;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PolicyUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.service.SecurityPolicy;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.SecurityControls;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.SecurityControlsFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class SecurityControlsHandler extends PolicyUtil implements SecurityPolicy {
    private static final Logger LOGGER = Logger.getLogger(SecurityControlsHandler.class.getName());

    //Add Policy
    @Override
    public Response addPolicy(ZDBRequest request) {
        try {
            String action = request.getParameter("action");
            SecurityControls securityControls = SecurityControlsFactory.getSecConfigHandler(action);
            // saveConfig reports failure by returning false, which gets the handler's own failure
            // message, while a thrown exception gets the generic message below.
            boolean status = securityControls.saveConfig(request);
            if (status) {
                return getSuccessResponse(securityControls.saveConfigSuccessMessage());
            }
            return getFailureResponse(securityControls.saveConfigFailureMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to due to exception - {0}", e);
            return getFailureResponse("Failed to save the configurations");
        }
    }

    //Get Policy
    @Override
    public Response getPolicy(ZDBRequest request) {
        try {
            String action = request.getParameter("action");
            // The same action parameter that selects the saver in addPolicy selects the reader
            // here.
            SecurityControls securityControls = SecurityControlsFactory.getSecConfigHandler(action);
            JSONObject response = securityControls.getConfig(request);
            return getSuccessResponse(response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to due to exception - {0}", e);
            return getFailureResponse("Failed to fetch the configurations details");
        }
    }

    @Override
    public Response handleMiscAction(String action, ZDBRequest request) throws Exception {
        // Always throws, since security controls accept no extra actions.
        throw new RuntimeException("Not Allowed");
    }
}
