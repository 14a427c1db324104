/*
 * Tears down a high-availability setup on this server. deleteStandbyServer can first move every HA
 * node to MARKED_AS_DELETED. deleteHANodesMarkedDeleted then moves those nodes to DELETED, and in
 * the update handler's afterUpdate it removes the HA files, config lines, replication slot and
 * FOSNodeDetails rows through deleteHAResources. markHANodesAsDeleted takes a shorter route: it
 * sets every node to DELETED, runs a caller action and then the same cleanup. Both routes restart
 * the JVM on a background thread after the update. removeDeletedNodesFromDB removes the database
 * rows of nodes already in DELETED status.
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
import com.zoho.mickey.ha.db.DataBaseHAUtil;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANode;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeService;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OPHAResourceCleanupUtil {
    static final Logger LOGGER = Logger.getLogger(OPHAResourceCleanupUtil.class.getName());

    /**
     * The result holds status "false" with message "standby_running" when a force delete is
     * refused, "success" when the steps finish, or "failure" with "unexpected_error" for any
     * exception. Without force, only nodes already in MARKED_AS_DELETED are processed.
     */
    public static JSONObject deleteStandbyServer(boolean isForceDelete) {
        JSONObject result = new JSONObject();
        try {
            if (isForceDelete) {
                // A force delete is refused while the standby runs, and no node status changes in
                // that case.
                if (OPHAUtil.isStandbyRunning()) {
                    result.put("status", "false");
                    result.put("message", "standby_running");
                    return result;
                }

                // Marking every node here lets the next step select all of them through its status
                // criteria.
                markHANodesForDeletion();
            }
            deleteHANodesMarkedDeleted();
            result.put("status", "success");
        } catch (Exception ex) {
            result.put("status", "failure");
            result.put("message", "unexpected_error");
        }
        return result;
    }

    private static void markHANodesForDeletion() throws Exception {
        // peek changes each node's status as the stream runs; collect is what drives it, and the
        // changed set goes to updateAll in one call.
        PCHANodeService.INSTANCE().getNodeConfigManager().updateAll(PCHANodeService.INSTANCE()
                .getNodeConfigManager().getAll()
                .stream()
                .peek(pchaNode -> pchaNode.setNodeStatus(NodeStatus.MARKED_AS_DELETED.getStatusCode()))
                .collect(Collectors.toSet()));
    }

    private static void deleteHANodesMarkedDeleted() throws Exception {
        // Filters PCNode rows on NODE_STATUS against the MARKED_AS_DELETED code, so nodes in any
        // other status are left alone.
        Criteria deleteCriteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.MARKED_AS_DELETED.getStatusCode(), 0);

        Set<PCHANode> pchaNodes = PCHANodeService.INSTANCE().getNodeConfigManager().getAll(() -> deleteCriteria)
                .stream()
                .map(pchaNode -> {
                    pchaNode.setNodeStatus(NodeStatus.DELETED.getStatusCode());
                    return pchaNode;
                }).collect(Collectors.toSet());

            // A one-element array lets the anonymous handler set a flag, because a captured local
            // must be effectively final.
            final Boolean[] isDeleted = {false};

            // When no node is marked, nothing is updated, the flag stays false and no restart is
            // scheduled.
            if (!pchaNodes.isEmpty()) {
                PCHANodeService.INSTANCE().getNodeConfigManager().updateAll(pchaNodes, new EntityUpdateHandler<Long, PCHANode>() {
                    @Override
                    public void beforeUpdate(ThrowableSupplier<Collection<PCHANode>> nodesSupplier) throws Exception {
                    }

                    @Override
                    public void afterUpdate(Set<Long> ids) throws Exception {
                        // Cleanup runs only after the DELETED statuses are stored. A failure is
                        // logged and rethrown unchecked, and isDeleted stays false, so no restart
                        // follows.
                        try {
                            deleteHAResources();
                            isDeleted[0] = true;
                        } catch (Exception ex) {
                            LOGGER.log(Level.INFO,"[PC] Problem while deleting HA resources", ex);
                            throw new RuntimeException(ex);
                        }
                    }

                    @Override
                    public void onSuccess(Set<Long> set) {

                    }

                    @Override
                    public void onFail(Exception ex) throws Exception {

                    }
                });
            }

            if (isDeleted[0]) {
                ConsoleOut.println("HA Configuration has been deleted successfully. Restarting the instance");
                // The restart runs on its own thread after 5000 ms, so this call returns its result
                // before the wrapper restarts the JVM.
                new Thread(() -> {
                    try {
                        Thread.sleep(5000);
                        WrapperManager.restart();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,"[PC] Error while restarting the instance after HA deletion", e);
                    }
                }).start();
            }
        }


        /**
         * Every HA node, whatever its status, is set to DELETED; once that is stored the given
         * action runs, the HA resources are removed and the instance restarts.
         */
        public static void markHANodesAsDeleted(ThrowableBlockExecutor postDeleteAction) throws Exception {
            // Unlike the force route, every node is taken regardless of its current status.
            Collection<PCHANode> pchaNodes = PCHANodeService.INSTANCE().getNodeConfigManager().getAll();
            // With no nodes, postDeleteAction never runs and no resources are touched.
            if (pchaNodes.isEmpty()) {
                LOGGER.log(Level.INFO, "[HA] No ha nodes mark for deletion");
                return;
            }
            pchaNodes.forEach(pchaNode -> pchaNode.setNodeStatus(NodeStatus.DELETED.getStatusCode()));
            PCHANodeService.INSTANCE().getNodeConfigManager().updateAll(pchaNodes, new EntityUpdateHandler.DefaultHandler<Long, PCHANode>() {
                @Override
                public void afterUpdate(Set<Long> ids) throws Exception {
                    // The caller's action runs before the cleanup; if it throws, deleteHAResources
                    // is skipped for this update.
                    postDeleteAction.execute();
                    deleteHAResources();
                }

                @Override
                public void onSuccess(Set<Long> ids) {
                    // Here the restart depends on onSuccess rather than on a flag set in
                    // afterUpdate.
                    ConsoleOut.println("HA Configuration has been deleted successfully. Restarting the instance");
                    new Thread(() -> {
                        try {
                            Thread.sleep(5000);
                            WrapperManager.restart();
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "[PC] Error while restarting the instance after HA deletion", e);
                        }
                    }).start();
                }
            });
        }

        public static void removeDeletedNodesFromDB() throws Exception {
            try {
                // Collects the ids of nodes in DELETED status and passes them to deleteAll in one
                // call.
                Criteria deleteCriteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.DELETED.getStatusCode(), 0);
                Set<Long> nodeIds = PCHANodeService.INSTANCE().getNodeConfigManager().getAll(() -> deleteCriteria)
                        .stream().map(HealthCheckableNode::getId).collect(Collectors.toSet());

                PCHANodeService.INSTANCE().getNodeConfigManager().deleteAll(nodeIds);
            } catch (Exception ex) {
                // Errors are logged at INFO and not rethrown, so a caller cannot tell a failed
                // removal from a successful one.
                LOGGER.log(Level.INFO,"[PC] Problem while deleting HA nodes from DB", ex);
            }
        }

        private static void deleteHAResources() throws Exception {

            // Each step throws on failure, so a failing step stops every later one. The order
            // matters: deleteHBAEntry reads FOSNodeDetails before the delete at the end clears
            // that table; swapping them would leave the pg_hba lines in place.
            deleteHAEntryFromModuleXML();
            Util.deleteFile(OPHAUtil.SERVER_HOME + OPHAUtil.separator +
                    "conf" + OPHAUtil.separator + "ha.conf");

            Util.deleteDir(new File(OPHAUtil.SERVER_HOME + OPHAUtil.separator +
                    "conf" + OPHAUtil.separator + "ha"));
            // Matches of each pattern in the PostgreSQL extension config are replaced with an
            // empty string.
            Util.findAndReplaceInFile(OPHAUtil.PGSQL_EXT_CONF,
                    ".*listen_addresses.*", "");
            Util.findAndReplaceInFile(OPHAUtil.PGSQL_EXT_CONF,
                    "wal_log_hints.*", "");
            // Drops the replication slot named "me_slot" over a connection built from the current
            // DB properties.
            DataBaseHAUtil.dropReplicationSlot(DataBaseHAUtil.getConnection(RelationalAPI.getInstance().getDBAdapter().getDBProps()), "me_slot");
            deleteHBAEntry();
            // The query has no criteria, so all rows in FOSNodeDetails go.
            DeleteQuery delQuery = new DeleteQueryImpl("FOSNodeDetails");
            DataAccess.delete(delQuery);
        }

        private static void deleteHBAEntry() throws DataAccessException {
            // A null criteria fetches every FOSNodeDetails row.
            DataObject dataObject = DataAccess.get("FOSNodeDetails", (Criteria) null);
            Iterator rowIterator = dataObject.getRows("FOSNodeDetails");

            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                // Column 1 holds a node IP, and every pg_hba.conf line holding that address is blanked.
                String ipAddress = (String) row.get(1);
                Util.findAndReplaceInFile(OPHAUtil.PG_HBA_CONF, ".*(?<![\\w.:])" + Pattern.quote(ipAddress) + "(?![\\w.:]).*", "");
            }
        }

        public static void deleteHAEntryFromModuleXML() throws TransformerException, IOException, SAXException {
            String fileName = OPHAUtil.SERVER_HOME +  File.separator + "conf" +
                    File.separator + "HA" +  File.separator + "module-startstop-processors.xml";
            Document doc = SecurityUtil.createDocumentBuilder(true,false,null).parse(fileName);
            Element root = doc.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName("ModuleStartStopProcessor");
            // getElementsByTagName returns a live list that shrinks on removal; walking from the
            // end keeps the remaining indices valid, where a forward loop would skip the element
            // after each removal. removeChild only accepts direct children of root.
            for(int i=nodeList.getLength()-1;i>=0;i--){
                Element element=(Element)nodeList.item(i);
                if(element.getAttribute("PROCESSOR_NAME").equals("HA")){
                    root.removeChild(nodeList.item(i));
                }
            }
            // The root element is serialized back over the same file it was read from.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root),
                    new StreamResult(fileName));
        }

    }
