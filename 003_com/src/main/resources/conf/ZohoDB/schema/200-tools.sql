-- The tables of the server's command-line tools as they read and write them.

-- A database node's role and a controller node's type are the codes of DBRole and ControllerType (RemoteDBConfig, ZAOPMigrationCLI).
ALTER TABLE PCDBNodeDetails ALTER COLUMN DB_ROLE TYPE INTEGER USING DB_ROLE::INTEGER;
ALTER TABLE ControllerNodeDetails ALTER COLUMN CONTROLLER_TYPE TYPE INTEGER USING CONTROLLER_TYPE::INTEGER;
