/*
 * Assigns workspaces to columnar nodes as namespace mappings are processed. For each mapping,
 * assignNamespace looks up the workspace owner in the cached DB config and calls assignWorkspace
 * with that single node. postProcess takes a collection of mappings and writes one shared assigned
 * time for all their workspaces inside a transaction, then pushes the same time into the user-node
 * mapping cache. assignWorkspace clears rows tied to the nodes' instance IDs, then either moves a
 * workspace that is not yet columnar into the column store or flags its cached config as modified.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.tasks;

import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.cache.ColDBUserNodeMapping;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceAssignerTask;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ColDBWorkspaceAssignerTask extends ColDBNamespaceAssignerTask {

  private static final Logger LOGGER = Logger.getLogger(ColDBWorkspaceAssignerTask.class.getName());

  @Override
  protected void assignNamespace(ColDBNamespaceMapping namespaceMapping) throws Exception {
    // The mapping's namespace ID is used directly as the workspace ID, which keys the config
    // lookup and every query that follows.
    long workspaceId = namespaceMapping.getNamespaceId();
    long nodeId = namespaceMapping.getNodeId();
    DBConfig dbConfig = ZDBCacheAPI.getDBConfig(workspaceId, null);
    // The owner ID is passed along because it is needed if the workspace has to be moved into the
    // column store.
    assignWorkspace(Collections.singleton(nodeId), workspaceId, dbConfig.getDBOwnerZuId());
  }

   @Override
  protected void postProcess(Collection<ColDBNamespaceMapping> colDBNamespaceMappings) throws Exception {
    // Collects every workspace ID in the batch so that a single update statement covers them all.
    Long[] workspaceIds = colDBNamespaceMappings.stream().map(ColDBNamespaceMapping::getNamespaceId).toArray(Long[]::new);
    TransactionUtil.invokeInTransaction(callBackData -> {
      Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
      // Reading the time once means the database rows and the cache both get the same value, for
      // example one millisecond timestamp for ten workspaces.
      long currentTime = System.currentTimeMillis();
      String sql = SQLQueryAPI.getSQLString("UpdateModifiedTimeForColDBConfiguredDBs", new Object[][] {    //No I18N
          {"DBIDS", workspaceIds},                                                                        //No I18N
          {"ASSIGNED_TIME", currentTime}});                                                               //No I18N
      SQLQueryAPI.executeUpdate(sql, adapter);
      ColDBUserNodeMapping.getInstance().setModifiedTime(currentTime);
      return true;
    }, null, ZAOPColDBUtil.getTxnTimeoutForWorkspaceConfig());
  }

  public static void assignWorkspace(@Nonnull Set<Long> nodeIds, @Nonnull Long workspaceId, @Nonnull Long zuId) throws Exception {
    // Resolves each node's columnar connection instance ID. The filter drops nodes that have no
    // instance ID, and the set collapses duplicate IDs.
    Set<Long> instanceIds = ZAOPColumnarService.getInstance().getControllerNodeService().getNodeConfigManager().
        getAll(nodeIds).stream().map(node -> node.getControllerNodeDetails().
        getColDBConnectionDetails().getInstanceId()).filter(Objects::nonNull).collect(Collectors.toSet());
    // When no node has an instance ID, the delete by instance IDs is skipped entirely.
    if(!instanceIds.isEmpty()) {
      String query = SQLQueryAPI.getSQLString("ColDBDeletedWSDeleteQueryByInstanceIds", new Object[][] {//No I18N
          {"INSTANCE_IDS", instanceIds.toArray()}});   //No I18N
      SQLQueryAPI.executeUpdate(query, ColDBAdminUtil.getColDBUserMetaAdapter(workspaceId));
    }
    // A workspace that is not yet in the column store first has its disabled-workspace rows
    // removed by DB ID and is then moved. A workspace already in the store only needs its cached
    // config flagged as modified.
    if (!ColDBAdminUtil.isColStore(workspaceId, null)) {
      String query = SQLQueryAPI.getSQLString("ColDBDisabledWSDeleteQueryByDBID", new Object[][] {  //No I18N
          {"DBID", workspaceId}});   //No I18N
      SQLQueryAPI.executeUpdate(query, ColDBAdminUtil.getColDBUserMetaAdapter(workspaceId));
      ColDBAdminUtil._moveDBToColStore(workspaceId, zuId, null, 1L, 1L, 1);
      LOGGER.log(Level.INFO,"Workspace has been moved to ColDB successfully. WorkspaceId -> {0}",workspaceId);  //No I18N
    } else {
      ZDBCacheAPI.setDBConfigModified(workspaceId);
    }
    // Logged after both branches, so it is written only if no step above threw an exception.
    LOGGER.log(Level.INFO,"Nodes are assigned successfully for Workspace. WorkspaceId -> {0}, Node-IDs -> {1}",new Object[]{workspaceId,nodeIds.toArray()}); //No I18N
  }
}
