-- The servlets' tables: a domain's files are read with their file config (ZDBDomainFileServlet).
DO $$ BEGIN ALTER TABLE ZDBDFSToDM ADD CONSTRAINT zdbdfstodm_dfsid_fk FOREIGN KEY (DFSID) REFERENCES ZDBDFSFileConfig (ID) ON DELETE CASCADE; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
