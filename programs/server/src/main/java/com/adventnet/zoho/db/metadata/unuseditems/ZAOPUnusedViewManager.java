/*
 * Tracks when views were last accessed through a recent-access list held in the resource metadata
 * database, built as a singleton in a static initializer. Single accesses go only to an in-memory
 * ViewAccessCache. Bulk accesses are written as batched SQL updates inside one transaction.
 * Reading a workspace's recent list and then storing access times and deleting entries at or past
 * a threshold form the sweep driven by the inherited DefaultUnusedViewManager logic.
 */
package com.adventnet.zoho.db.metadata.unuseditems;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class ZAOPUnusedViewManager extends DefaultUnusedViewManager {

    private static final ZAOPUnusedViewManager INSTANCE;
    private static final Logger LOGGER = Logger.getLogger(ZAOPUnusedViewManager.class.getName());

    private ZAOPUnusedViewManager() {
        //Singleton
    }

    public static ZAOPUnusedViewManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void addToRecentList(final long viewId, final long lastAccessTime, @Nonnull final ZDBRequest request) {
        final long zsoId = request.getZSOID();
        ViewAccessCache.getInstance(zsoId, viewId).updateLastAccessTime(lastAccessTime);
    }

    @Override
    public void addToRecentList(@Nonnull final Collection<ViewAccessInfo> viewAccessInfoCollection, @Nonnull final ZDBRequest request) throws Exception {
        // The builder sits outside the lambda and is reused across batches. It is cleared with
        // setLength(0) after each flush.
        final StringBuilder updateQuery = new StringBuilder();
        TransactionUtil.invokeInTransaction(callBackData -> {
            final String resourceId = String.valueOf(request.getZSOID());
            final Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(resourceId);
            int batchCount = 0;
            for (final ViewAccessInfo viewAccessInfo : viewAccessInfoCollection) {
                final long viewId = viewAccessInfo.getViewId();
                final long lastAccessTime = viewAccessInfo.getLastAccessedTime();
                // Each view adds one "ZAUIAddToRecentList" statement ending in ";\n", so a flush
                // sends many statements in one executeUpdate call.
                updateQuery.append(SQLQueryAPI.getSQLString("ZAUIAddToRecentList", new Object[][]{{
                    "OBJID",
                    viewId
                }, {
                    "LASTACCESSTIME",
                    lastAccessTime
                }})).append(";\n");
                batchCount++;
                // A batch is flushed once it reaches getBatchCount(). With a batch size of 100 and
                // 250 views, flushes happen at 100 and 200, and the last 50 go out after the loop.
                // A batch size of 1 or less flushes after every view.
                if (getBatchCount() <= batchCount) {
                    SQLQueryAPI.executeUpdate(updateQuery.toString(), adapter);
                    updateQuery.setLength(0);
                    batchCount = 0;
                }
            }
            if (0 < updateQuery.length()) {
                SQLQueryAPI.executeUpdate(updateQuery.toString(), adapter);
            }
            // The logged count is the size of the input collection, not the number of rows the
            // database reports as updated.
            LOGGER.log(Level.INFO, "Access time updated successfully for recently accessed views. Updated Count :: {0}", viewAccessInfoCollection.size());
            return true;
        }, null, getTxnTimeout());
    }

    @Nonnull
    @Override
    protected Collection<ViewAccessInfo> getViewsFromRecentList(final long workspaceId, final long lastAccessThreshold, final ZDBRequest request) throws Exception {
        final String resourceId = String.valueOf(request.getZSOID());
        // The recent-list query is filtered by the access-time threshold and the workspace id, and
        // runs on the adapter of the request's ZSOID.
        final String query = SQLQueryAPI.getSQLString("ZAUIGetViewFromRecentList", new Object[][]{{
            "LASTACCESSTIME",
            lastAccessThreshold
        }, {
            "DBID",
            workspaceId
        }});
        final List<ViewAccessInfo> recentlyAccessedViews = new ArrayList<>();
        SQLQueryAPI.executeQuery(query, (resultSet, callback) -> {
            while (resultSet.next()) {
                // The first two result columns are passed, as longs and in that order, to
                // ViewAccessInfo.create.
                final ViewAccessInfo viewAccessInfo = ViewAccessInfo.create(resultSet.getLong(1), resultSet.getLong(2));
                recentlyAccessedViews.add(viewAccessInfo);
            }
            return null;
        }, null, AdapterUtil.getResourceMetaDataAdapter(resourceId));
        LOGGER.log(Level.INFO, "returning {0} recently accessed views. WorkspaceId :: {1}", new Object[]{recentlyAccessedViews.size(), workspaceId});
        return recentlyAccessedViews;
    }

    @Override
    protected void storeAccessTimeAndDeleteFromRecentList(final long workspaceId, final long lastAccessThreshold, final Collection<ViewAccessInfo> viewAccessInfoCollection, final ZDBRequest request) throws Exception {
        // Storing and deleting run inside one transaction call, and the delete is reached only if
        // storeAccessTime returns without throwing.
        TransactionUtil.invokeInTransaction(callBackData -> {
            storeAccessTime(viewAccessInfoCollection, request);
            deleteViewsFromRecentList(workspaceId, lastAccessThreshold, request);
            return true;
        }, null, getTxnTimeout());
    }

    private void deleteViewsFromRecentList(final long workspaceId, final long lastAccessThreshold, final ZDBRequest request) throws Exception {
        // The workspace's DBConfig supplies both the DBID for the delete and its owner's ZUID. The
        // adapter is chosen by that owner's ZUID, not by the request's ZSOID.
        final DBConfig dbConfig = ZDBCacheAPI.getDBConfig(workspaceId, request);
        final String sql = SQLQueryAPI.getSQLString("ZAUIDeleteFromRecentList", new Object[][]{{
            "LASTACCESSTIME",
            lastAccessThreshold
        }, {
            "DBID",
            dbConfig.getDbID()
        }});
        final Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(String.valueOf(dbConfig.getDBOwnerZuId()));
        final int deletedCount = SQLQueryAPI.executeUpdate(sql, adapter);
        LOGGER.log(Level.INFO, "{0} views were deleted from recent list. WorkspaceId:: {1}", new Object[]{Integer.valueOf(deletedCount), workspaceId});
    }

    static {
        INSTANCE = new ZAOPUnusedViewManager();
    }
}
