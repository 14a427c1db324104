/*
 * Builds and runs a grouped select that counts namespace mappings per node for a given set of node
 * ids, with a hook for callers to narrow it. The query starts from PCNode, joined to
 * ColDBNamespaceMapping and ZDBDatabase, and is limited to the requested ids. The caller's hook
 * then adds its own joins and criteria, and each result row is handed back as a (node id, count)
 * pair. getWorkspaceCountByNodeIds uses that hook to count only workspaces whose status flag is 1,
 * collecting the results into a map.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class ZAOPColDBActionUtils {

    /**
     * The work runs inside the node config manager's custom select, so the query is built in the
     * first callback and the rows are read in the second.
     */
    public static void findWorkspaceCount(@Nonnull Collection<Long> nodeIds, @Nonnull Consumer<SelectQuery> selectQueryConsumer, @Nonnull BiConsumer<Long, Integer> consumer) throws Exception {
        ZAOPColumnarService.getInstance().getControllerNodeService()
                .getNodeConfigManager()
                .executeCustomSelect(query -> {
                    constructSelectQuery(query, nodeIds, selectQueryConsumer);
                }, dataSet -> {
                    dataSet.stream().forEach(record -> {
                        // Positions 1 and 2 follow the order of the two addSelectColumn calls
                        // below, so reordering those calls would swap node id and count here.
                        Long nodeId = record.getAsLong(1);
                        Integer wsCount = record.getAsInt(2);

                        consumer.accept(nodeId, wsCount);
                    });
                });
    }

    /**
     * The caller's hook runs last, after the id criterion is set, so it sees that criterion
     * through getCriteria() and can AND onto it instead of replacing it.
     */
    private static void constructSelectQuery(SelectQuery selectQuery, Collection<Long> nodeIds, Consumer<SelectQuery> selectQueryConsumer) {
        acceptJoins(selectQuery::addJoin);

        Column nodeIdColumn = Column.getColumn("PCNode", "ID");
        // Counting is per group, since the node id column is also the group-by column.
        Column countCol = Column.getColumn("ColDBNamespaceMapping", "NAMESPACE_ID").count();
        selectQuery.addSelectColumn(nodeIdColumn);
        selectQuery.addSelectColumn(countCol);

        // 8: node id is one of the given ids
        Criteria criteria = new Criteria(nodeIdColumn, nodeIds.toArray(), 8);
        selectQuery.setCriteria(criteria);
        selectQuery.addGroupByColumn(nodeIdColumn);

        selectQueryConsumer.accept(selectQuery);
    }

    /**
     * A node id that yields no result row gets no entry, so callers must treat a missing key as
     * having no counted workspace.
     */
    public static Map<Long, Integer> getWorkspaceCountByNodeIds(@Nonnull Collection<Long> nodeIds) throws Exception {
        Map<Long, Integer> nodeIdVsWorkspaceCount = new HashMap<>();
        findWorkspaceCount(nodeIds, (selectQuery) -> {
            Join coldbWorkspaceJoin = new Join("ColDBNamespaceMapping", "ColDBConfiguredWorkspaces", new String[]{"NAMESPACE_ID"}, new String[]{"DBID"}, 1);
            selectQuery.addJoin(coldbWorkspaceJoin);

            // 0: status flag equals 1
            Criteria statusCriteria = selectQuery.getCriteria()
                    .and(new Criteria(Column.getColumn("ColDBConfiguredWorkspaces", "STATUS_FLAG"), 1, 0));
            selectQuery.setCriteria(statusCriteria);
        }, nodeIdVsWorkspaceCount::put);

        return nodeIdVsWorkspaceCount;
    }

    /**
     * Passing the joins to a consumer keeps the base join chain in one place; the first links
     * PCNode.ID to NODE_ID and the second links NAMESPACE_ID to ZDBDatabase.ID, starting from the
     * table the first join added.
     */
    private static void acceptJoins(Consumer<Join> consumer) {
        Join nodeNamespaceJoin = new Join("PCNode", "ColDBNamespaceMapping", new String[]{"ID"}, new String[]{"NODE_ID"}, 1);
        consumer.accept(nodeNamespaceJoin);

        Join namespaceDBJoin = new Join("ColDBNamespaceMapping", "ZDBDatabase", new String[]{"NAMESPACE_ID"}, new String[]{"ID"}, 1);
        consumer.accept(namespaceDBJoin);
    }
}
