/*
 * Utilities for the columnar store. They cover an operating-system check, a pass that marks
 * configured workspaces as deleted or downgraded, cleanup of deleted workspaces on a controller
 * node, accessors for the bundled and primary controllers, timeouts read from configuration, and
 * an active-status check. Both cleanupDeletedWorkspaces overloads go through
 * throwExceptionIfCannotCleanup, which starts the controller when a ping fails and awaits startup.
 * It then requires a second successful ping before asking ZAOPControllerActionAPI to clean up.
 * Workspace state changes go through the config manager held by ZAOPColumnarService.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.action.ZAOPControllerActionAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.COLDBService;
import com.adventnet.zoho.db.onpremise.server.util.ZropException;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.reports.columnardb.ColDBAdminUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class ZAOPColDBUtil {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(ZAOPColDBUtil.class.getName());

    /**
     * Owner addresses whose workspaces deleteSystemAndTemplateDBsFromColDB marks for downgrade.
     */
    public static final Set<String> TEMPLATE_EMAIL_IDS = new HashSet<>(Arrays.asList("template1@company.example", "template2@company.example", "template3@company.example", "template4@company.example", "template5@company.example", "template6@company.example"));

    /**
     * Anything other than Linux or Windows returns false and logs the os.name property. For
     * example, macOS gives false.
     */
    public static boolean checkOSCompatibility() {
        if (!SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_WINDOWS) {
            LOGGER.log(Level.SEVERE, "[ColDB]: We do not have support for CStore on {0}", System.getProperty("os.name"));
            return false;
        }
        return true;
    }

    public static void deleteSystemAndTemplateDBsFromColDB() throws Exception {
        String query = SQLQueryAPI.getSQLString("GetConfiguredWSNameAndID");
        HashMap<Long, Long> dbIdZSOIDMap = new HashMap<>();
        // Column 1 of each result row becomes the map key, used below as the workspace ID, and
        // column 4 becomes the value that is checked below.
        SQLQueryAPI.getAsHashmap(query, dbIdZSOIDMap, 1, 4, false, ColDBAdminUtil.getColDBUserMetaAdapter(null));
        for (Map.Entry<Long, Long> entry : dbIdZSOIDMap.entrySet()) {
            long dbId = entry.getKey();
            // A value of zero or less marks the workspace as deleted and skips it, so the owner
            // lookup never runs for it.
            if (entry.getValue() <= 0) {
                ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().markWorkspaceAsDeleted(dbId);
                continue;
            }
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, null);
            // Only workspaces owned by a TEMPLATE_EMAIL_IDS address are marked for downgrade, with
            // flag true. All others are left as they are.
            if (ZAOPColDBUtil.TEMPLATE_EMAIL_IDS.contains(dbConfig.getOwnerEmailId())) {
                ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().markWorkspaceAsDowngrade(dbId, true);
            }
        }
    }

    /**
     * Passes false, so the controller stays running after cleanup.
     */
    public static void cleanupDeletedWorkspaces(ControllerNode controllerNode, Long dbId) {
        ZAOPColDBUtil.cleanupDeletedWorkspaces(controllerNode, false, dbId);
    }

    /**
     * Every exception is caught and logged, so callers cannot tell whether cleanup ran. Call
     * throwExceptionIfCannotCleanup directly to see the failure.
     */
    public static void cleanupDeletedWorkspaces(ControllerNode controllerNode, boolean shutdownController, Long dbId) {
        try {
            ZAOPColDBUtil.throwExceptionIfCannotCleanup(controllerNode, shutdownController, dbId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to cleanup deleted workspace(s) from ColDB", e);
        }
    }

    public static void throwExceptionIfCannotCleanup(ControllerNode controllerNode, boolean shutdownController, Long dbId) throws Exception {
        // A controller that fails the first ping is started and awaited before the second ping
        // below. If that second ping also fails, ZropException is thrown.
        if (Boolean.valueOf(!controllerNode.ping()).booleanValue()) {
            controllerNode.start();
            COLDBService.awaitControllerStartup(controllerNode);
        }
        if (controllerNode.ping()) {
            LOGGER.log(Level.INFO, "Cleanup status :: {0}", ZAOPControllerActionAPI.getInstance().cleanupDeletedWorkspaces(dbId, controllerNode.getHost()));
            // Stopping happens only after the cleanup call returns. If the cleanup call throws,
            // the controller is left running.
            if (shutdownController) {
                controllerNode.stop();
            }
        } else {
            LOGGER.log(Level.INFO, "Unable to connect controller. Controller-IP :: {0}", controllerNode.getHost());
            throw new ZropException("Unable to connect controller.");
        }
    }

    public static ControllerNode getBundledController() {
        return ZAOPColumnarService.getInstance().getControllerSettings().getBundledNode();
    }

    public static ControllerNode getPrimaryController() {
        return ZAOPColumnarService.getInstance().getControllerSettings().getPrimaryNode();
    }

    /**
     * Reads "zrop.coldb.txn.timeout", defaulting to 300. A non-numeric configured value makes
     * parseInt throw NumberFormatException.
     */
    public static int getTxnTimeout() {
        final String DEFAULT_TXN_TIMEOUT_STR = "300";
        return Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.txn.timeout", DEFAULT_TXN_TIMEOUT_STR));
    }

    /**
     * Reads "zrop.coldb.txn.timeout.for.workspace.config", defaulting to 60. A non-numeric value
     * throws NumberFormatException.
     */
    public static int getTxnTimeoutForWorkspaceConfig() {
        final String DEFAULT_TXN_TIMEOUT_FOR_WS_CONFIG_STR = "60";
        return Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.txn.timeout.for.workspace.config", DEFAULT_TXN_TIMEOUT_FOR_WS_CONFIG_STR));
    }

    /**
     * Returns true only when the stored status equals 1. An exception whose message is
     * META_OBJECT_NOT_PRESENT gives false. Any other exception is rethrown, including the
     * NullPointerException from unboxing a null status.
     */
    public static boolean getDBStatus(long dbId) throws Exception {
        try {
            Integer dbStatus = (Integer) ZDBMetaDataUtil.getDBStatusForId(dbId);
            return dbStatus == 1;
        } catch (Exception e) {
            if ("META_OBJECT_NOT_PRESENT".equals(e.getMessage())) {
                return false;
            }
            throw e;
        }
    }
}
