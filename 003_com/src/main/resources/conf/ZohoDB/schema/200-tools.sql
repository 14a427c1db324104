-- The tables of the server's command-line tools as they read and write them.

-- A database node's role and a controller node's type are the codes of DBRole and ControllerType (RemoteDBConfig, ZAOPMigrationCLI).
ALTER TABLE PCDBNodeDetails ALTER COLUMN DB_ROLE TYPE INTEGER USING DB_ROLE::INTEGER;
ALTER TABLE ControllerNodeDetails ALTER COLUMN CONTROLLER_TYPE TYPE INTEGER USING CONTROLLER_TYPE::INTEGER;
-- A widget's settings by position (opr1, …): the key at that position (LABEL, OPERATION) and its value (ServerOutParser, ZACustomFormat).
ALTER TABLE ZAWidgetConfig ALTER COLUMN POSITION TYPE TEXT;
DO $$ BEGIN IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = 'zawidgetconfig' AND column_name = 'propkey') THEN ALTER TABLE ZAWidgetConfig RENAME COLUMN PROPKEY TO POSITIONKEY; ALTER TABLE ZAWidgetConfig RENAME COLUMN PROPVALUE TO VALUE; END IF; END $$;
