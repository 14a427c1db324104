-- The scheduled tasks' tables and columns. A table's import settings keep the delimiter, quote, rows to skip and separators as the codes the import reads (ZDBImportSchedule.setImportConfig).
ALTER TABLE ZDBImportProps ALTER COLUMN IMP_SEPARATOR TYPE INTEGER USING IMP_SEPARATOR::INTEGER, ALTER COLUMN TEXTQUALIFIER TYPE INTEGER USING TEXTQUALIFIER::INTEGER, ALTER COLUMN SKIPROWS TYPE INTEGER USING SKIPROWS::INTEGER, ALTER COLUMN THOUSANDSEPSYMBOL TYPE INTEGER USING THOUSANDSEPSYMBOL::INTEGER, ALTER COLUMN DECIMALSEPSYMBOL TYPE INTEGER USING DECIMALSEPSYMBOL::INTEGER;
-- A user's files (the data centre move's export) are read with their file row, joined by the file id.
DO $$ BEGIN ALTER TABLE ZDBDFSToUser ADD CONSTRAINT zdbdfstouser_dfsid_fk FOREIGN KEY (DFSID) REFERENCES ZDBDFSFileConfig (ID) ON DELETE CASCADE; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
-- A formula column's row (ZDBMetaDataUtil, as a formula is added or saved again by the daily date migration).
ALTER TABLE ZDBColumn ADD COLUMN IF NOT EXISTS ISZIAENABLED BOOLEAN DEFAULT TRUE;
