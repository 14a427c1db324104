/*
 * Tears down an HA setup by moving PCHANode records through the MARKED_AS_DELETED and DELETED
 * statuses, then removing database replication artifacts, configuration files and FOSNodeDetails
 * rows, and finally scheduling a restart of the instance. deleteStandbyServer and the public
 * markHANodesAsDeleted both end in the private markHANodesAsDeleted. Its update handler runs the
 * caller's action and deleteHAResources after the status update, and schedules the restart on
 * success. removeDeletedNodesFromDB separately purges node rows already in DELETED status.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAType;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.zoho.mickey.ha.db.DataBaseHAImpl;
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANode;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeService;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OPHAResourceCleanupUtil {
    static final Logger LOGGER = Logger.getLogger(OPHAResourceCleanupUtil.class.getName());

    /**
     * Returns a JSON result rather than throwing. The status is "false" with message
     * "standby_running" when a forced delete is refused, "success" after the deletion step, or
     * "failure" with "unexpected_error" on any exception.
     */
    public static JSONObject deleteStandbyServer(boolean isForceDelete) {
        JSONObject result = new JSONObject();
        try {
            // A forced delete first marks every node MARKED_AS_DELETED, so the filtered step below
            // acts on all of them. Without force, only nodes already marked are deleted, and if
            // none are, the call still reports success.
            if (isForceDelete) {
                if (OPHAUtil.isStandbyRunning()) {
                    result.put("status", "false");
                    result.put("message", "standby_running");
                    return result;
                }
                markHANodesForDeletion();
            }
            markHANodesAsDeleted(() -> {
            }, true);
            result.put("status", "success");
        } catch (Exception ex) {
            result.put("status", "failure");
            result.put("message", "unexpected_error");
        }
        return result;
    }

    private static void markHANodesForDeletion() throws Exception {
        // peek sets the status on each node object fetched by getAll before the whole set is
        // written back in one updateAll call.
        PCHANodeService.INSTANCE().getNodeConfigManager().updateAll(PCHANodeService.INSTANCE().getNodeConfigManager().getAll().stream().peek(pchaNode -> pchaNode.setNodeStatus(NodeStatus.MARKED_AS_DELETED.getStatusCode())).collect(Collectors.toSet()));
    }

    /**
     * Public entry that deletes every HA node regardless of its current status, running
     * postDeleteAction before the HA resources are removed.
     */
    public static void markHANodesAsDeleted(ThrowableBlockExecutor postDeleteAction) throws Exception {
        markHANodesAsDeleted(postDeleteAction, false);
    }

    private static void markHANodesAsDeleted(ThrowableBlockExecutor postDeleteAction, boolean onlyDeleteMarkedNodes) throws Exception {
        Collection<PCHANode> pcHaNodes = getEntityManager().getAll();
        if (onlyDeleteMarkedNodes) {
            pcHaNodes = pcHaNodes.stream()
                    .filter(pchaNode -> pchaNode.getNodeStatus().getStatusCode() == NodeStatus.MARKED_AS_DELETED.getStatusCode()).collect(Collectors.toSet());
        }
        // With nothing to delete, neither the resource cleanup nor the restart happens.
        if (pcHaNodes.isEmpty()) {
            LOGGER.log(Level.INFO, "[HA] No ha nodes mark for deletion");
            return;
        }
        Collection<PCHANode> updatedHaNodes = pcHaNodes.stream().peek(pchaNode -> pchaNode.setNodeStatus(NodeStatus.DELETED.getStatusCode())).collect(Collectors.toSet());
        // The handler runs the caller's action and then deleteHAResources from afterUpdate, and
        // schedules the restart from onSuccess.
        getEntityManager().updateAll(updatedHaNodes, new EntityUpdateHandler.DefaultHandler<Long, PCHANode>() {
            @Override
            public void afterUpdate(Set<Long> updatedIds) throws Exception {
                postDeleteAction.execute();
                deleteHAResources();
            }

            @Override
            public void onSuccess(Set<Long> updatedIds) {
                // The restart delay comes from the zrop.ha.restart.on.deletion.time property in
                // seconds, defaulting to 10, so the console message and the scheduled restart use
                // the same value.
                int timeout = OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.restart.on.deletion.time", 10);
                ConsoleOut.println("HA Configuration has been deleted successfully. Restarting the instance in " + timeout + " seconds");
                // The restart is scheduled on a new single-thread executor, so onSuccess returns
                // immediately instead of blocking for the delay.
                Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                    LOGGER.log(Level.INFO, "[HA] Going to restart the instance now");
                    WrapperUtils.restart("[HA] Going to restart the instance now");
                }, timeout, TimeUnit.SECONDS);
            }
        });
    }

    public static void removeDeletedNodesFromDB() throws Exception {
        try {
            // Selects PCNode rows by the DELETED status code, collects their ids and deletes them
            // in one call. Any exception is only logged, so the method does not throw one despite
            // its throws clause.
            Criteria deleteCriteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.DELETED.getStatusCode(), 0);
            Set<Long> nodeIds = PCHANodeService.INSTANCE().getNodeConfigManager().getAll(() -> deleteCriteria).stream().map(HealthCheckableNode::getId).collect(Collectors.toSet());
            PCHANodeService.INSTANCE().getNodeConfigManager().deleteAll(nodeIds);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC] Problem while deleting HA nodes from DB", ex);
        }
    }

    private static void deleteHAResources() throws Exception {
        HAType haType = OPHAHelper.getInstance().getOPHAConfig().getHAType();
        // The replication slot, pg_hba entries and HA extension config file exist only for
        // database-level HA, so other HA types skip them.
        if (haType.isDBHA()) {
            DataBaseHAUtil.dropReplicationSlot(DataBaseHAUtil.getConnection(RelationalAPI.getInstance().getDBAdapter().getDBProps()), "me_slot");
            deleteHBAEntry();
            Files.deleteIfExists(Path.of(OPHAHelper.getServerHome(), "pgsql", "ext_conf", "03ha_ext.conf"));
        }
        deleteHAEntryFromModuleXML();

        //Remove the virtual ip configuration
        HASetupUtil.removeVirtualIpDeleteOnWrapperStop();
        Util.deleteFile(OPHAUtil.SERVER_HOME + OPHAUtil.separator + "conf" + OPHAUtil.separator + "ha.conf");
        LOGGER.info("Deleting ha.json");
        Files.deleteIfExists(DataBaseHAImpl.HA_FILE.toPath());
        Files.deleteIfExists(DataBaseHAImpl.DBHA_SETUP.toPath());
        Files.deleteIfExists(Path.of(com.adventnet.zoho.db.onpremise.ha.action.HAConstants.STANDBY_STARTUP_LOCK_FILE));
        Files.deleteIfExists(Path.of(com.adventnet.zoho.db.onpremise.ha.action.HAConstants.PRIMARY_RESTART_AWAIT_LOCK_FILE));
        // FOSNodeDetails rows are cleared last, because deleteHBAEntry reads them to find which
        // addresses to strip.
        DeleteQuery delQuery = new DeleteQueryImpl("FOSNodeDetails");
        DataAccess.delete(delQuery);
    }

    private static void deleteHBAEntry() throws DataAccessException {
        DataObject dataObject = DataAccess.get("FOSNodeDetails", (Criteria) null);
        Iterator rowIterator = dataObject.getRows("FOSNodeDetails");
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            // Column index 1 of each row is read as the node's IP address.
            String ipAddress = (String) row.get(1);
            Util.findAndReplaceInFile(OPHAUtil.PG_HBA_CONF, ".*(?<![\\w.:])" + Pattern.quote(ipAddress) + "(?![\\w.:]).*", "");
        }
    }

    /*
     * Removes the HA entry from module xml
     */
    public static void deleteHAEntryFromModuleXML() throws TransformerException, IOException, SAXException {
        String fileName = OPHAUtil.SERVER_HOME + File.separator + "conf" + File.separator + "HA" + File.separator + "module-startstop-processors.xml";
        Document doc = SecurityUtil.createDocumentBuilder(true, false, null).parse(fileName);
        Element root = doc.getDocumentElement();
        NodeList nodeList = root.getElementsByTagName("ModuleStartStopProcessor");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element = (Element) nodeList.item(i);
            // Every ModuleStartStopProcessor whose PROCESSOR_NAME is HA is removed; other
            // processors stay.
            if (element.getAttribute("PROCESSOR_NAME").equals("HA")) {
                root.removeChild(nodeList.item(i));
                // the node list is live, so the next element now sits at index i
                i--;
            }
        }
        // The edited tree is written back over the same file it was read from.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(fileName));
    }

    private static EntityManager<Long, PCHANode> getEntityManager() {
        return PCHANodeService.INSTANCE().getNodeConfigManager();
    }
}
