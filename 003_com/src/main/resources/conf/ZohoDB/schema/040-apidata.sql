-- Columns that the report API's table, column and data actions write (tables of 001-core.sql).
-- A new formula column's Zia flag (ZDBMetaDataUtil.updateZIAColProps).
ALTER TABLE ZDBColumn ADD COLUMN IF NOT EXISTS ISZIAENABLED BOOLEAN;
-- A view column's alignment until its format is set (ZDBSheetFormat.DEFAULT_ALIGNMENT): the PDF and HTML exports align each cell by it.
ALTER TABLE ZDBViewColumn ALTER COLUMN ALIGNMENT SET DEFAULT 'Left';
