-- A lookup's relation and columns (as 030-apiws.sql declares the metadata tables' relations): a copied workspace's lookup joins
-- the copied tables and columns, and a relation deleted from a data object takes its columns with it.
COMMENT ON COLUMN ZDBRelColInfo.RELATIONID IS 'REFERENCES ZDBTableRelInfo(ID)';
COMMENT ON COLUMN ZDBRelColInfo.COLUMNID IS 'REFERENCES ZDBColumn(ID)';
COMMENT ON COLUMN ZDBTableRelInfo.PARENT_TABLE_ID IS 'REFERENCES TableDetails(TABLE_ID)';
COMMENT ON COLUMN ZDBTableRelInfo.CHILD_TABLE_ID IS 'REFERENCES TableDetails(TABLE_ID)';
