# Named queries (apis2): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.

-- The usage metrics (UsageMetricsImpl): workspaces of the listed services (CREATEDSERVICE) whose owners are not excluded.
-- Workspace name, the rows of its tables, its owner.
-- Workspaces owned, owner.
-- The views of the types (TYPE) not accessed since LASTACCESSTIME, and those accessed since.
-- The database of the server: name, live rows, connections, deadlocks, size in bytes.
-- The valid sessions of a user (ZUID; -20 the publish users).