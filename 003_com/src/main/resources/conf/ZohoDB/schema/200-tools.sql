-- The tables of the server's command-line tools as they read and write them. Each block changes a table made in another
-- shape into the one the tools need, and nothing once it has it.

-- A database node's role and a controller node's type are the codes of DBRole and ControllerType (RemoteDBConfig, ZAOPMigrationCLI).
DO $$ BEGIN IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = 'pcdbnodedetails' AND column_name = 'db_role' AND data_type = 'text') THEN ALTER TABLE PCDBNodeDetails ALTER COLUMN DB_ROLE TYPE INTEGER USING DB_ROLE::INTEGER; END IF; END $$;
DO $$ BEGIN IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = 'controllernodedetails' AND column_name = 'controller_type' AND data_type = 'text') THEN ALTER TABLE ControllerNodeDetails ALTER COLUMN CONTROLLER_TYPE TYPE INTEGER USING CONTROLLER_TYPE::INTEGER; END IF; END $$;
-- A widget's settings by position (opr1, …): the key at that position (LABEL, OPERATION) and its value (ServerOutParser, ZACustomFormat).
DO $$ BEGIN IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = 'zawidgetconfig' AND column_name = 'position' AND data_type = 'integer') THEN ALTER TABLE ZAWidgetConfig ALTER COLUMN POSITION TYPE TEXT; END IF; END $$;
DO $$ BEGIN IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = 'zawidgetconfig' AND column_name = 'propkey') THEN ALTER TABLE ZAWidgetConfig RENAME COLUMN PROPKEY TO POSITIONKEY; ALTER TABLE ZAWidgetConfig RENAME COLUMN PROPVALUE TO VALUE; END IF; END $$;
ALTER TABLE ZAWidgetConfig ADD COLUMN IF NOT EXISTS VIEWID BIGINT, ADD COLUMN IF NOT EXISTS POSITION TEXT, ADD COLUMN IF NOT EXISTS POSITIONKEY TEXT, ADD COLUMN IF NOT EXISTS VALUE TEXT;
