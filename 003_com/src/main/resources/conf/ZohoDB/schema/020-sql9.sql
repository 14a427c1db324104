-- Tables and columns that the upgrade steps' templates of sql/sql9.sql name.
-- The analysis operations, by the name that a column instance persists (ZAViewColInst's OPERATION; its code is the name's hash,
-- ZADataConstants); the metadata copy skips keys to it, as to the combo chart kinds and the multi-value keys (ZDBMetaDataFetchUtil.FKRELSTOSKIP).
CREATE TABLE IF NOT EXISTS ZAOperations (OPERATION TEXT, PRIMARY KEY (OPERATION));
-- The combo chart kinds by their ZAComboMultiY key (ZAChartTypes.COMBO_BAR … COMBO_SCATTER) and their default variant (OPMigrationHandler4300).
CREATE TABLE IF NOT EXISTS ZAComboChartType (ID INTEGER, NAME TEXT, SUBTYPE TEXT, PRIMARY KEY (ID));
-- The parts of a combo chart's sub graph type (ZAChartConfigUtil.constructComboSubGraphType), as ZAMultiValueProp names them.
CREATE TABLE IF NOT EXISTS ZAMultiValueKey (KEYNAME TEXT, PRIMARY KEY (KEYNAME));
INSERT INTO ZAComboChartType (ID, NAME, SUBTYPE) VALUES (0, 'BAR', 'DEF'), (1, 'LINE', 'DEF'), (2, 'AREA', 'DEF'), (3, 'BUBBLE', 'DEF'), (4, 'SCATTER', 'DEF') ON CONFLICT (ID) DO NOTHING;
INSERT INTO ZAMultiValueKey (KEYNAME) VALUES ('BAR'), ('SBR'), ('LINE'), ('SPLINE'), ('STEP'), ('AREA'), ('SAREA'), ('BUBBLE'), ('BUBBLEPIE'), ('SCATTER') ON CONFLICT (KEYNAME) DO NOTHING;
-- A dashboard's theme: a row for each property, its key and value at positions 2 and 3 (ZDBDashboardUtils.addThemeRows, ZDBDashboardUtil.convertThemeorSettingsConfig).
ALTER TABLE ZDBDashboardCSS ADD COLUMN IF NOT EXISTS PROPKEY TEXT, ADD COLUMN IF NOT EXISTS PROPVALUE TEXT;
ALTER TABLE ZDBDashboardCSS DROP CONSTRAINT IF EXISTS zdbdashboardcss_pkey, ADD PRIMARY KEY (DASHBOARDID, PROPKEY);
-- A connector module's delete status, as the 6400 upgrade's renaming of the OPM columns reads it (1: in use, as ConnectorDBInfo's).
ALTER TABLE ConnectorModuleInfo ADD COLUMN IF NOT EXISTS DELETESTATUS INTEGER;
