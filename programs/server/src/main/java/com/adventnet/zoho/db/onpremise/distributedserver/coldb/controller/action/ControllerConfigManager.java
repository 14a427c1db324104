/*
 * Deletes one controller node through the columnar service's node config manager, passing the
 * ControllerDeletionHandler singleton so its callbacks run around the deletion.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action;

import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;

import javax.annotation.Nonnull;

public class ControllerConfigManager {
    
    public static void deleteNode (@Nonnull Long node) throws Exception {
        ZAOPColumnarService.getInstance()
                           .getControllerNodeService()
                           .getNodeConfigManager()
                           .delete(node, ControllerDeletionHandler.getInstance());
    }
}
