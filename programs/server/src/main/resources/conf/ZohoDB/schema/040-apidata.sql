-- Columns that the report API's table, column and data actions write (tables of 001-core.sql).
-- A new formula column's Zia flag (ZDBMetaDataUtil.updateZIAColProps).
ALTER TABLE ZDBColumn ADD COLUMN IF NOT EXISTS ISZIAENABLED BOOLEAN;
-- A view column's format until it is set: the alignment (ZDBSheetFormat.DEFAULT_ALIGNMENT), by which the PDF and HTML exports align
-- each cell, and the settings as the view's columns read them when none is stored, so that a format change (which changes a setting
-- where it still holds the value read) finds them.
ALTER TABLE ZDBViewColumn ALTER COLUMN ALIGNMENT SET DEFAULT 'Left', ALTER COLUMN THOUSANDSEPSYMBOL SET DEFAULT '0',
    ALTER COLUMN DECIMALPLACES SET DEFAULT '0', ALTER COLUMN DECIMALSEPSYMBOL SET DEFAULT '0', ALTER COLUMN SHOWSYMBOL SET DEFAULT 'true',
    ALTER COLUMN SHOWNEGATIVESIGN SET DEFAULT 'false', ALTER COLUMN USERLOCALE SET DEFAULT 'false';
