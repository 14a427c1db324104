# Named queries (apis2): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.

-- The usage metrics (UsageMetricsImpl): workspaces of the listed services (CREATEDSERVICE) whose owners are not excluded.
-- Workspace name, the rows of its tables, its owner.
[TopWorkSpaceByRowSize]
SELECT zd.NAME, CAST(COALESCE(SUM(tr.ROWCOUNT), 0) AS BIGINT) AS TOTALROWS, zd.OWNER_ZUID FROM ZDBDatabase zd LEFT JOIN ZRTableResource tr ON tr.DBID = zd.ID WHERE zd.STATUS = 1 AND zd.CREATEDBYSERVICE IN (${CREATEDSERVICE}) AND zd.OWNER_ZUID <> ALL (CAST(ARRAY[${EXCLUDEDUSERS}] AS BIGINT[])) GROUP BY zd.ID, zd.NAME, zd.OWNER_ZUID ORDER BY TOTALROWS DESC, zd.ID LIMIT ${LIMIT}

-- Workspaces owned, owner.
[TopUsersByWorkspaceCount]
SELECT COUNT(*) AS WORKSPACES, zd.OWNER_ZUID FROM ZDBDatabase zd WHERE zd.STATUS = 1 AND zd.CREATEDBYSERVICE IN (${CREATEDSERVICE}) AND zd.OWNER_ZUID <> ALL (CAST(ARRAY[${EXCLUDEDUSERS}] AS BIGINT[])) GROUP BY zd.OWNER_ZUID ORDER BY WORKSPACES DESC, zd.OWNER_ZUID LIMIT ${LIMIT}

-- The views of the types (TYPE) not accessed since LASTACCESSTIME, and those accessed since.
[GetUsedAndUnsedViewsCount]
SELECT COUNT(*) FILTER (WHERE v.LASTACCESSTIME IS NULL OR v.LASTACCESSTIME < ${LASTACCESSTIME}), COUNT(*) FILTER (WHERE v.LASTACCESSTIME >= ${LASTACCESSTIME}) FROM ZDBDBObject o INNER JOIN ZDBDatabase zd ON zd.ID = o.DBID LEFT JOIN ZDBView v ON v.OBJID = o.ID WHERE o.TYPE IN (${TYPE}) AND zd.STATUS = 1 AND zd.CREATEDBYSERVICE IN (${CREATEDSERVICE}) AND zd.OWNER_ZUID <> ALL (CAST(ARRAY[${EXCLUDEDUSERS}] AS BIGINT[]))

-- The database of the server: name, live rows, connections, deadlocks, size in bytes.
[FetchPostgresDBMetrics]
SELECT d.datname, (SELECT CAST(COALESCE(SUM(n_live_tup), 0) AS BIGINT) FROM pg_stat_user_tables), d.numbackends, d.deadlocks, pg_database_size(d.datname) FROM pg_stat_database d WHERE d.datname = current_database()

-- The valid sessions of a user (ZUID; -20 the publish users).
[GetPublishUserSessionCount]
SELECT COUNT(*) FROM ZDBUserSessionMap WHERE USERID = CAST(${ZUID} AS TEXT) AND ISVALID = true
