/*
 * Serves a workspace-to-node configuration endpoint that routes each request by its "action"
 * parameter: "update" goes to the subclass hook, "get" returns every workspace and every
 * non-primary controller node as JSON, and "forceDelete" removes one workspace from one node. For
 * "get", a custom select across three tables is run, and its rows are grouped into one JSON object
 * per workspace, each listing the nodes it is mapped to. The node objects are then built from the
 * controller node list, the most recent per-node metrics and a per-node workspace count.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.IAMProxy;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.action.ZAOPColDBActionUtils;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.ColDBWorkspaceConfigManager;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPActionContext;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.controller.metrics.ControllerMetric;
import com.zoho.onprem.fw.controller.metrics.ControllerMetricsService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AbstractWorkspaceConfigAction extends ZAOPAction<ZAOPActionContext> {

    /**
     * A fresh, empty context is made for each request; nothing in this class reads from it.
     */
    @Override
    protected ZAOPActionContext createRequestContext(ZDBRequest zdbRequest) {
        return new ZAOPActionContext();
    }

    @Override
    protected HttpResponse performAction(ZDBRequest zdbRequest) throws Exception {
        // A missing "action" makes the string switch throw NullPointerException, while any other
        // unmatched value falls through to the RuntimeException below.
        String action = zdbRequest.getParam("action");
        switch (action) {
            case "update":
                handleUpdate(zdbRequest);
                return createAndGetSuccessResp();
            case "get":
                // Every known controller node is passed in, and generateResponse later drops the
                // primary one.
                final Collection<ControllerNode> controllerNodes = ZAOPColumnarService.getInstance().getControllerNodeService().getNodeConfigManager().getAll();
                final JSONObject resp = generateResponse(controllerNodes);
                return HttpResponse.create(resp, HttpContentType.APPLICATION_JSON, HttpStatus.OK);
            case "forceDelete":
                // Both IDs are required parameters, and the final true argument is passed to
                // deleteWorkspaceFromNode unchanged.
                Long nodeId = zdbRequest.getRequiredLongParam("nodeId");
                Long workspaceId = zdbRequest.getRequiredLongParam("workspaceId");
                ColDBWorkspaceConfigManager.getInstance().deleteWorkspaceFromNode(nodeId, workspaceId, true);
                return createAndGetSuccessResp();
        }
        throw new RuntimeException("Unknown action");
    }

    private HttpResponse createAndGetSuccessResp() {
        JSONObject resp = new JSONObject();
        resp.put("status", "success");
        return HttpResponse.create(resp, HttpContentType.APPLICATION_JSON, HttpStatus.OK);
    }

    @Nonnull
    protected JSONObject generateResponse(Collection<ControllerNode> nodes) throws Exception {
        final JSONObject resp = new JSONObject();
        ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().getColDBWorkspaceEntityManager()
            .executeCustomSelect(given0 -> this.constructSelQuery(given0),
                    dataSetObj -> resp.put("workspaceList", processDataSetAndGetWorkspaceDetailsList(dataSetObj)));
        resp.put("nodes", processAndGetNodeList(nodes));
        return resp;
    }

    private void constructSelQuery(SelectQuery selectQuery) {
        // Both joins start from ZDBDatabase.ID, so a workspace mapped to several nodes yields one
        // row per mapping, and the rows are merged again in
        // processDataSetAndGetWorkspaceDetailsList.
        final Join zdbDBTableJoin = new Join("ZDBDatabase", "ColDBNamespaceMapping", new String[]{"ID"}, new String[]{"NAMESPACE_ID"}, 1);
        final Join workspaceSizeJoin = new Join("ZDBDatabase", "ColDBWorkspaceSizeTable", new String[]{"ID"}, new String[]{"WORKSPACE_ID"}, 1);
        selectQuery.addJoin(zdbDBTableJoin);
        selectQuery.addJoin(workspaceSizeJoin);

        // Size entries collected within the last two hours, or workspaces without any size entry
        final long lastCollectedTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);
        final Criteria recentSizeCriteria =
                new Criteria(Column.getColumn("ColDBWorkspaceSizeTable", "CREATED_TIME"), lastCollectedTime, 4)
                        .or(Column.getColumn("ColDBWorkspaceSizeTable", "CREATED_TIME"), null, 0);
        final Criteria criteria = new Criteria(Column.getColumn("ZDBDatabase", "STATUS"), 1, 0);
        final Criteria integCriteria = new Criteria(Column.getColumn("ZDBDatabase", "CREATEDBYSERVICE"), new String[]{"zdbintegallery", "opservice"}, 9);
        // The three criteria are ANDed, so a row must pass the status check, the size-time filter
        // and the creating-service filter together.
        selectQuery.setCriteria(criteria.and(recentSizeCriteria).and(integCriteria));

        // These column names are the keys that processDataSetAndGetWorkspaceDetailsList reads from
        // each record.
        selectQuery.addSelectColumn(Column.getColumn("ZDBDatabase", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZDBDatabase", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ZDBDatabase", "OWNER_ZUID"));
        selectQuery.addSelectColumn(Column.getColumn("ColDBNamespaceMapping", "NODE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ColDBNamespaceMapping", "NAMESPACE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ColDBWorkspaceSizeTable", "WORKSPACE_DATA_SIZE"));
    }

    /**
     * Rows are folded into one JSON object per workspace ID: the first row fixes name, owner
     * display name and size, and later rows only add node IDs. wsIdVsNodeIds remembers the nodes
     * already listed per workspace, so repeats and the primary node never enter nodeList. Rows
     * from (W1,N1),(W1,N2),(W1,N1) give W1 a nodeList of [N1,N2].
     */
    private Collection<JSONObject> processDataSetAndGetWorkspaceDetailsList(DataSet dataSet) throws Exception {

        final Map<Long, JSONObject> workspaceIdWSDetails = new HashMap<>();
        final ControllerNode primaryNode = ZAOPColDBUtil.getPrimaryController();
        final Map<Long, Set<Long>> wsIdVsNodeIds = new HashMap<>();
        dataSet.stream().forEach(record -> {
            final Long workspaceId = record.getLong("ID");
            JSONObject workspaceDetails = workspaceIdWSDetails.get(workspaceId);
            final Long zuId = record.getLong("OWNER_ZUID");
            // The owner email is fetched for every row, before the already-seen check, so rows
            // owned by template accounts are skipped however many times they appear.
            final String emailId = getEmailId(zuId);
            if (ZAOPColDBUtil.TEMPLATE_EMAIL_IDS.contains(emailId)) {
                return;
            }
            // Only the first row seen for a workspace supplies its size, which is converted from
            // bytes to GB.
            if (Objects.isNull(workspaceDetails)) {
                final Long workspaceSize = record.getLong("WORKSPACE_DATA_SIZE");
                workspaceDetails = new JSONObject();
                workspaceIdWSDetails.put(workspaceId, workspaceDetails);
                final String username = CodeBlockExecutor.getWithUncheckedException(() -> ZDBZIDUtil.getDisplayName(zuId));
                workspaceDetails.put("workspaceName", record.getString("NAME"))
                        .put("workspaceId", workspaceId)
                        .put("createdBy", username)
                        .put("workspaceSize", PCCommonUtils.convertBytesToGB(workspaceSize));
                workspaceIdWSDetails.put(workspaceId, workspaceDetails);
            }
            final JSONObject finalWorkspaceDetails = workspaceDetails;
            // nodeList is created on first use and stored on the workspace object, so a workspace
            // whose rows carry only the primary node or no NODE_ID still appears, with an empty
            // array.
            final JSONArray nodeList = NullSafeExecutor.orElseGet(workspaceDetails.optJSONArray("nodeList"), () -> {
                final JSONArray temp = new JSONArray();
                finalWorkspaceDetails.put("nodeList", temp);
                return temp;
            });

            // Rows with a null NODE_ID add nothing, and add() returning false filters out a node
            // ID already recorded for this workspace.
            NullSafeExecutor.acceptIfPresent(record.getObject("NODE_ID", Long.class), nodeId -> {
                final Set<Long> nodeIds = wsIdVsNodeIds.computeIfAbsent(workspaceId, dummy -> new HashSet<>());
                if (!primaryNode.getId().equals(nodeId) && nodeIds.add(nodeId)) {
                    nodeList.put(nodeId);
                }
            });
        });
        // The values come in HashMap order, so the workspace list has no defined ordering.
        return workspaceIdWSDetails.values();
    }

    /**
     * The IAM lookup runs inside a stream lambda, which cannot throw checked exceptions, hence the
     * unchecked wrapper.
     */
    private String getEmailId(Long zuId) {
        return CodeBlockExecutor.getWithUncheckedException(
                () -> IAMProxy.getInstance().getUserAPI().getPrimaryEmail(zuId).getEmailId());
    }

    /**
     * The result is a JSON object keyed by node ID as a string, and it covers only nodes that are
     * not primary. Metrics are fetched once and then scanned linearly for each node.
     */
    private JSONObject processAndGetNodeList(Collection<ControllerNode> nodes) throws Exception {
        final Map<Long, ControllerNode> controllerNodeMap = new HashMap<>();
        nodes.stream().filter(controllerNode -> !controllerNode.isPrimaryNode())
                .forEach(node -> controllerNodeMap.put(node.getId(), node));
        final Collection<ControllerMetric> metrics = ControllerMetricsService.INSTANCE().getRecentMetricsForAllNodes();
        final JSONObject nodeList = new JSONObject();
        // The first callback does nothing; each (nodeId, workspaceCount) pair reported to the
        // second one becomes an entry.
        ZAOPColDBActionUtils.findWorkspaceCount(controllerNodeMap.keySet(), dummy -> {
        }, (nodeId, workspaceCount) -> {
            final JSONObject nodeAsJson = new JSONObject();
            final Optional<ControllerMetric> optionalMetric = metrics.stream().filter(metric -> metric.getNodeId().equals(nodeId)).findFirst();
            final ControllerNode node = controllerNodeMap.get(nodeId);
            // A node with no recent metric reports a coldbSize of 0. The Object casts make the
            // ternary's type Object, so either value reaches put unchanged. isLicenseActive is
            // true only for ACTIVE status.
            nodeAsJson.put("nodeName", node.getNodeName())
                    .put("workspaceCount", workspaceCount)
                    .put("coldbSize", optionalMetric.isPresent() ? (Object) PCCommonUtils.convertBytesToGB(optionalMetric.get().getDataSize()) : (Object) 0)
                    .put("isLicenseActive", node.getNodeStatus() == NodeStatus.ACTIVE);
            nodeList.put(String.valueOf(nodeId), nodeAsJson);
        });
        return nodeList;
    }

    /**
     * Subclasses read their own parameters and decide what the update does.
     */
    protected abstract void handleUpdate(ZDBRequest zdbRequest) throws Exception;

}
