-- A chart's legend filter is a boolean, as the chart's image reads it (ZALegendUtil).
ALTER TABLE ZAAnalysisView ALTER COLUMN LEGENDFILTER TYPE BOOLEAN USING CAST(LEGENDFILTER AS BOOLEAN);
-- A sign-in setting's product is the id of its PRODUCTINFO row, as the settings store it and join them (ZROPUtil.checkForInactiveOrgs).
ALTER TABLE SAMLINFO ALTER COLUMN PROD_ID TYPE BIGINT USING CAST(PROD_ID AS BIGINT);
