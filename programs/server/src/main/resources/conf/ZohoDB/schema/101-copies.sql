-- The copies' relations (in the form of 030-apiws.sql) that the copy gives new ids through: a copied formula column's referred
-- columns are the copied columns, a copied dashboard's items (their properties, HTML, id maps and mobile layouts) the copied
-- dashboard's, of its copied views, and a copied pivot's totals the copied pivot's.
COMMENT ON COLUMN ZDBDervRefColumns.COLUMN_ID IS 'REFERENCES ColumnDetails(COLUMN_ID)';
COMMENT ON COLUMN ZDBDervRefColumns.REFERREDCOL IS 'REFERENCES ColumnDetails(COLUMN_ID)';
COMMENT ON COLUMN ZDBDashboardConfig.DASHBOARDID IS 'REFERENCES ZDBDBObject(ID)';
COMMENT ON COLUMN ZDBDashboardConfig.VIEWID IS 'REFERENCES ZDBDBObject(ID)';
COMMENT ON COLUMN ZRDashboardLayout.DASHBOARDID IS 'REFERENCES ZDBDBObject(ID)';
COMMENT ON COLUMN ZRDashboardLayout.VIEWID IS 'REFERENCES ZDBDBObject(ID)';
COMMENT ON COLUMN ZRDViewProp.ID IS 'REFERENCES ZRDashboardLayout(ID)';
COMMENT ON COLUMN ZRDHTMLContent.ID IS 'REFERENCES ZRDashboardLayout(ID)';
COMMENT ON COLUMN ZRDIDMAP.ID IS 'REFERENCES ZRDashboardLayout(ID)';
COMMENT ON COLUMN ZRMobileBIDashboardLayout.DASHLAYOUTID IS 'REFERENCES ZRDashboardLayout(ID)';
COMMENT ON COLUMN ZAPivotViewProps.ID IS 'REFERENCES ZDBDBObject(ID)';
