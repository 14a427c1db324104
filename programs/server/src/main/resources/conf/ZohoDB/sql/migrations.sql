# Named queries (migrations): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
# Signup tracking (ZDBPaymentAPI.updatePurchaseDataInMarketingDB): the user's first purchase on the signup row that ZDBAddMarketingTableData wrote.
# OPMigrationHandler4000.processInChildMig (AQL migration, part 2): the reports that use relations get the PROCESSINCHILD property that ChartAction gives them without AQL (ZRRelUtil.addProcessInChildProp).
# OPMigrationHandler4440.itomSchTimeMigration: the connectors of the ITOM services (apm, opm) whose schedule is not one of ITOMIntegUtil's forms ("<n>_Minutes", "<minute>_daily") get its default, 60_Minutes.
# OPMigrationHandler4500.zdbVariableNewModelMigration: the variables get a type (VARIABLETYPE 1: values by user, 2: all values, the value that
# ZRVariableConstants.ALL_VALUE names and ZRVariableUtil reads as every value),
# and the migrated variables are recorded in the new model's table ZRUserVariable.
# New column sub types (OPMigrationHandler5100.TimeDurSubTypesAdditionMig; OPMigrationHandler4500.zaM46GeometrySubTypeAdditionMigration runs M44_2_ZDBSubType for the geometry type):
# each is added once by name, with an id after those that ZDBUserDefinedTypeAPI numbers (1-23).
# OPMigrationHandler5500.defaultValueMetaDataMigrationForDecisionBox: a decision box (BOOLEAN) column's default kept as 1/0 becomes true/false, the form PostgreSQL's SET DEFAULT takes (DesignViewController).
# OPMigrationHandler5000.ZARemoveAllInsightsPermMigration: no share keeps the insight permission (CANINSIGHT, beside CANDRILLDOWN and CANVUD); on PostgreSQL the users' shares, then the groups'.
# OPMigrationHandler6400.doDrivesImportMigration (and 6100's import meta migration): the tables imported from a drive (ZDBIntegrationUtil's external file types), in all databases;
# column 0 is the object, columns 0-41 the import's props, 42-45 the object's name, type, owner and creation time, column 46 its database.
# OPMigrationHandler6400.updateDateFormat: the columns that zaDateFormatMigration picked (a date format on a non-date sub type) lose it.
# The operation insertions (OPMigrationHandler4000 M145, 4500 M44_2, 6400 M119): ZAOperations holds every operation that OperationUtil registers
# (by the names that ZADataConstants hashes); each step adds those missing.
# OPMigrationHandler4300.updateAndAddComboChartMap: the combo chart kinds 0-2 get the names that ZAChartTypes gives their ZAComboMultiY keys, before 3 and 4 are added.
# OPMigrationHandler5100.ZAM92DashInvalidThemePropRemovalMig: a dashboard's theme rows with no usable key go; the dashboards that had them get the migration's time as their
# last configuration change (run first, while the rows are there). ZRExpColMigration likewise: the dashboard elements with no expand setting (EXPENABLE) get it enabled.
# OPMigrationHandler5050: the data preparation connectors with no user get their workspace's owner; the tabular views' columns whose column is gone are removed,
# after their views' last configuration change is set (ZRAnalyseColumnTabularView1, 2).
# OPMigrationHandler4440.itomConnColDetailsMigration: the ITOM services' (apm, opm) columns get their field name, which is the column's display name for them
# (OPMigrationHandler6400.renameColDisplayNamesForOPM renames both alike).
# OPMigrationHandler6000.percentageDisplayNameMigration: a widget value shown as the percentage of the difference (PERCENTOFPREV) that is labelled with the
# difference's name gets its own (WidgetUtils.createOprVsDispMap).
# OPMigrationHandler6400.smartsheetAuthTypeMigration: the Smartsheet connectors with OAuth details and no auth mode get OAuth.

# OPMigrationHandler6000.zaImportNewMetaFlowMigration (and 6100's): each import kind's connections, [0] the connection, [1] its workspace,
# in all workspaces; the server keeps the database, local file and OData connections (ZRCloudDBDataSource, ZRLocalFileDataSource,
# ZRODataDataSource); no table of it holds a connection of another server of this kind, of a data lake or of a search engine, so none is there to move.
# OPMigrationHandler5000.ZAM76VMFilterWidthColDataMigration: a view mode filter's width (ZAVMFilters.WIDTH, the "wdth" that ZADOParser reads)
# that is not a width (0 or less) is cleared, so the filter takes the default width.
# OPMigrationHandler6100's import meta migration, as the drives' one: the tables imported from an address (FILELOCATION WEB), an FTP server
# (FTP), pasted data (PASTEDATA) and a file of the user's own drive (no location, connection or drive).
[ZDBUpdateMarketingTableData]
UPDATE ZDBMarketingSignups SET PURCHASETIME = ${PURCHASETIME}, PLAN = ${PLAN}, ADDONS = ${ADDONS} WHERE ZUID = ${ZUID} AND PURCHASETIME IS NULL

[ZR3M124ProcessInChild]
INSERT INTO ZDBDBObjectProps (OBJID, PROPKEY, PROPVALUE) SELECT DISTINCT l.VIEWID, 'PROCESSINCHILD', 'true' FROM ZDBRelatedLookup l WHERE l.VIEWID IS NOT NULL AND NOT EXISTS (SELECT 1 FROM ZDBDBObjectProps p WHERE p.OBJID = l.VIEWID AND p.PROPKEY = 'PROCESSINCHILD')

[UpdateITOMSchTime]
UPDATE ConnectorDBInfo SET SCHTIME = '60_Minutes' WHERE SERVICENAME IN ('apm', 'opm') AND (SCHTIME IS NULL OR (SCHTIME NOT LIKE '%\_Minutes' AND SCHTIME NOT LIKE '%\_daily'))

[ZDBVariableMigrationWithoutAllValues]
UPDATE ZRVariables v SET VARIABLETYPE = 1 WHERE v.VARIABLETYPE IS NULL AND NOT EXISTS (SELECT 1 FROM ZRVariableValues vv WHERE vv.VARID = v.VARID AND vv.VALUE = '__All__Value')

[ZDBGetVariablesHavingAllValues]
SELECT v.VARID FROM ZRVariables v WHERE COALESCE(v.VARIABLETYPE, 0) <> 2 AND EXISTS (SELECT 1 FROM ZRVariableValues vv WHERE vv.VARID = v.VARID AND vv.VALUE = '__All__Value') ORDER BY v.VARID

[ZDBGetUpdateVariableTypetoAllValues]
UPDATE ZRVariables SET VARIABLETYPE = 2 WHERE VARID = ${VARID}

[InsertMigratedVariableIdsInNewTable]
INSERT INTO ZRUserVariable (VARID, DBID) SELECT v.VARID, v.DBID FROM ZRVariables v WHERE v.VARIABLETYPE IS NOT NULL AND NOT EXISTS (SELECT 1 FROM ZRUserVariable u WHERE u.VARID = v.VARID)

[DurSubTypeAdditionMigration]
INSERT INTO ZDBSubType (ID, NAME, DATATYPE, METADATATYPE) SELECT GREATEST(COALESCE(MAX(ID), 0), 23) + 1, 'DURATION', 'BIGINT', 2 FROM ZDBSubType HAVING COUNT(*) FILTER (WHERE NAME = 'DURATION') = 0

[TimeSubTypeAdditionMigration]
INSERT INTO ZDBSubType (ID, NAME, DATATYPE, METADATATYPE) SELECT GREATEST(COALESCE(MAX(ID), 0), 23) + 1, 'TIME', 'TIME', 1 FROM ZDBSubType HAVING COUNT(*) FILTER (WHERE NAME = 'TIME') = 0

[M44_2_ZDBSubType]
INSERT INTO ZDBSubType (ID, NAME, DATATYPE, METADATATYPE) SELECT GREATEST(COALESCE(MAX(ID), 0), 23) + 1, 'GEOMETRY', 'TEXT', 1 FROM ZDBSubType HAVING COUNT(*) FILTER (WHERE NAME = 'GEOMETRY') = 0

[GetDefaultValueCountForForDecisionBox]
SELECT COUNT(*) FROM ColumnDetails WHERE DATA_TYPE = 'BOOLEAN' AND DEFAULT_VALUE IN ('1', '0')

[DefaultValueMetaDataMigrationForDecisionBox]
UPDATE ColumnDetails SET DEFAULT_VALUE = CASE DEFAULT_VALUE WHEN '1' THEN 'true' ELSE 'false' END WHERE DATA_TYPE = 'BOOLEAN' AND DEFAULT_VALUE IN ('1', '0')

[ZARemoveInsightPermissionForAll]
UPDATE ZDBViewPermission SET CANINSIGHT = 0 WHERE CANINSIGHT IS DISTINCT FROM 0

[ZARemoveInsightPermissionForAll_PG1]
UPDATE ZDBViewPermission SET CANINSIGHT = 0 WHERE CANINSIGHT IS DISTINCT FROM 0 AND COALESCE(ISGROUP, FALSE) = FALSE

[ZARemoveInsightPermissionForAll_PG2]
UPDATE ZDBViewPermission SET CANINSIGHT = 0 WHERE CANINSIGHT IS DISTINCT FROM 0 AND ISGROUP = TRUE

[ZAFetchObjIdForDriveImpWithOutDBID]
SELECT ip.OBJID, ip.S3CONNECTIONID, ip.PREVFILENAME, ip.FILETYPE, ip.FILELOCATION, ip.ENCRYPTED_URL, ip.IMPORTTYPE, ip.MATCHCOLS, ip.FIRSTROWHEADER, ip.DATEFORMAT, ip.IMP_SEPARATOR, ip.TEXTQUALIFIER, ip.SKIPROWS, ip.COMMENTCHAR, ip.ONIMPERROR, ip.FAILURECOUNT, ip.SHEETNO, ip.GSHEETNAME, ip.CANADDNEWCOLUMN, ip.IMPORTHIDDENROWS, ip.IMPORTHIDDENCOLS, ip.THOUSANDSEPSYMBOL, ip.DECIMALSEPSYMBOL, ip.IMPORTFORMULACOLS, ip.RETAIN_COLNAMES, ip.SCHFAILUREWARNMAILCOUNT, ip.AUTHENTICATIONTYPE, ip.FILESUBTYPE, ip.CONNECTIONID, ip.WORKBOOKID, ip.ONPREMISEDBNAME, ip.ONPREMISEQUERYTYPE, ip.ENCRYPTED_ONPREMISETBNAME, ip.ENCRYPTED_ONPREMISESCHEMA, ip.ENCRYPTED_ONPREMISECUSTOMQUERY, ip.WORKSHEETNAME, ip.MSACCESSDBID, ip.MSACCESSTABLENAME, ip.MSACCESSCUSTOMQUERY, ip.BATCHSIZE, ip.REFERRED_OBJID, ip.ENCRYPTED_DATALOCATION, o.NAME, o.TYPE, o.OWNER_ZUID, o.CREATEDTIME, o.DBID FROM ZDBImportProps ip INNER JOIN ZDBDBObject o ON o.ID = ip.OBJID WHERE ip.FILETYPE IN ('GOOGLE_DRIVE', 'GOOGLE_TEAMDRIVE', 'ONEDRIVE', 'DROPBOX', 'BOX', 'SHAREPOINT') ORDER BY ip.OBJID

[ZAUpdateDateFormat]
UPDATE ZDBColumn SET DATEFORMAT = NULL WHERE ID IN (${COLIDS})

[M145ZAOperationInsertion]
INSERT INTO ZAOperations (OPERATION) VALUES ('ABSMONTH'), ('ABSQUARTER'), ('ABSWEEK'), ('YEAR'), ('DATE'), ('TIMESTAMP'), ('MI_DATE'), ('MX_DATE'), ('MONTH'), ('MONTH_2'), ('MONTH_3'), ('MONTH_4'), ('MONTH_5'), ('MONTH_6'), ('MONTH_7'), ('MONTH_8'), ('MONTH_9'), ('MONTH_10'), ('MONTH_11'), ('MONTH_12'), ('WEEK_2'), ('QUARTER'), ('WEEK'), ('DAY'), ('WEEKDAY'), ('WEEKDAY_2'), ('WEEKDAY_3'), ('WEEKDAY_4'), ('WEEKDAY_5'), ('WEEKDAY_6'), ('WEEKDAY_7'), ('HOUR'), ('SUM'), ('MAX'), ('MIN'), ('AVG'), ('STD'), ('COUNT'), ('DISCRETE'), ('CONTINUOUS'), ('MEDIAN'), ('STATS_MODE'), ('VIEWFORMULA'), ('AGG_FORMULA'), ('GROUPBY'), ('GROUPBY_BOOLEAN'), ('MEACATEGORY'), ('GEO') ON CONFLICT (OPERATION) DO NOTHING

[M44_2_ZAOperationInsertion]
INSERT INTO ZAOperations (OPERATION) VALUES ('ABSMONTH'), ('ABSQUARTER'), ('ABSWEEK'), ('YEAR'), ('DATE'), ('TIMESTAMP'), ('MI_DATE'), ('MX_DATE'), ('MONTH'), ('MONTH_2'), ('MONTH_3'), ('MONTH_4'), ('MONTH_5'), ('MONTH_6'), ('MONTH_7'), ('MONTH_8'), ('MONTH_9'), ('MONTH_10'), ('MONTH_11'), ('MONTH_12'), ('WEEK_2'), ('QUARTER'), ('WEEK'), ('DAY'), ('WEEKDAY'), ('WEEKDAY_2'), ('WEEKDAY_3'), ('WEEKDAY_4'), ('WEEKDAY_5'), ('WEEKDAY_6'), ('WEEKDAY_7'), ('HOUR'), ('SUM'), ('MAX'), ('MIN'), ('AVG'), ('STD'), ('COUNT'), ('DISCRETE'), ('CONTINUOUS'), ('MEDIAN'), ('STATS_MODE'), ('VIEWFORMULA'), ('AGG_FORMULA'), ('GROUPBY'), ('GROUPBY_BOOLEAN'), ('MEACATEGORY'), ('GEO') ON CONFLICT (OPERATION) DO NOTHING

[M119ZAOperationInsertion]
INSERT INTO ZAOperations (OPERATION) VALUES ('ABSMONTH'), ('ABSQUARTER'), ('ABSWEEK'), ('YEAR'), ('DATE'), ('TIMESTAMP'), ('MI_DATE'), ('MX_DATE'), ('MONTH'), ('MONTH_2'), ('MONTH_3'), ('MONTH_4'), ('MONTH_5'), ('MONTH_6'), ('MONTH_7'), ('MONTH_8'), ('MONTH_9'), ('MONTH_10'), ('MONTH_11'), ('MONTH_12'), ('WEEK_2'), ('QUARTER'), ('WEEK'), ('DAY'), ('WEEKDAY'), ('WEEKDAY_2'), ('WEEKDAY_3'), ('WEEKDAY_4'), ('WEEKDAY_5'), ('WEEKDAY_6'), ('WEEKDAY_7'), ('HOUR'), ('SUM'), ('MAX'), ('MIN'), ('AVG'), ('STD'), ('COUNT'), ('DISCRETE'), ('CONTINUOUS'), ('MEDIAN'), ('STATS_MODE'), ('VIEWFORMULA'), ('AGG_FORMULA'), ('GROUPBY'), ('GROUPBY_BOOLEAN'), ('MEACATEGORY'), ('GEO') ON CONFLICT (OPERATION) DO NOTHING

[ZA4M11ZAComboChartTypeUpdate]
INSERT INTO ZAComboChartType (ID, NAME, SUBTYPE) VALUES (0, 'BAR', 'DEF'), (1, 'LINE', 'DEF'), (2, 'AREA', 'DEF') ON CONFLICT (ID) DO UPDATE SET NAME = EXCLUDED.NAME

[ZADashboardInvalidKeyRemovalModTimeUpdate]
UPDATE ZDBDBObject SET LASTCONFIGMODTIME = ${MODTIME} WHERE ID IN (SELECT DASHBOARDID FROM ZDBDashboardCSS WHERE COALESCE(TRIM(PROPKEY), '') IN ('', 'null', 'undefined'))

[ZADashboardInvalidKeyRemoval]
DELETE FROM ZDBDashboardCSS WHERE COALESCE(TRIM(PROPKEY), '') IN ('', 'null', 'undefined')

[ZRUpdateExpandCollapseModTime]
UPDATE ZDBDBObject SET LASTCONFIGMODTIME = ${MODTIME} WHERE ID IN (SELECT DASHBOARDID FROM ZDBDashboardConfig WHERE EXPENABLE IS NULL)

[ZRUpdateExpandCollapse]
UPDATE ZDBDashboardConfig SET EXPENABLE = 'true' WHERE EXPENABLE IS NULL

[UpdateDataprepConfigZuid]
UPDATE ConnectorDBInfo c SET ZUID = d.OWNER_ZUID FROM ZDBDatabase d WHERE d.ID = c.DBID AND c.SERVICENAME = 'dataprep' AND c.ZUID IS NULL

[ZRAnalyseColumnTabularView1]
UPDATE ZDBDBObject o SET LASTCONFIGMODTIME = CAST(EXTRACT(EPOCH FROM CLOCK_TIMESTAMP()) * 1000 AS BIGINT) WHERE o.TYPE = 1 AND EXISTS (SELECT 1 FROM ZDBViewColumn vc WHERE vc.VIEWID = o.ID AND NOT EXISTS (SELECT 1 FROM ZDBColumn c WHERE c.ID = vc.COLUMNID))

[ZRAnalyseColumnTabularView2]
DELETE FROM ZDBViewColumn vc USING ZDBDBObject o WHERE o.ID = vc.VIEWID AND o.TYPE = 1 AND NOT EXISTS (SELECT 1 FROM ZDBColumn c WHERE c.ID = vc.COLUMNID)

[UpdateITOMConnColDetails]
INSERT INTO ConnColDetails (COLUMNID, FIELDNAME) SELECT cd.COLUMN_ID, cd.DISPLAY_NAME FROM ColumnDetails cd INNER JOIN ZDBColumn zdc ON zdc.ID = cd.COLUMN_ID INNER JOIN ConnectorModuleInfo cmi ON cmi.OBJID = zdc.PARENTVIEWID INNER JOIN ConnectorDBInfo cdi ON cdi.CONNDBINFOID = cmi.CONNDBINFOID WHERE cdi.SERVICENAME IN ('apm', 'opm') ON CONFLICT (COLUMNID) DO UPDATE SET FIELDNAME = EXCLUDED.FIELDNAME WHERE ConnColDetails.FIELDNAME IS NULL

[PercentageDisplayNameChange]
UPDATE ZAWidgetConfig l SET VALUE = '% of Difference' FROM ZAWidgetConfig o WHERE o.VIEWID = l.VIEWID AND o.POSITION = l.POSITION AND o.POSITIONKEY = 'OPERATION' AND o.VALUE = 'PERCENTOFPREV' AND l.POSITIONKEY = 'LABEL' AND l.VALUE = 'Difference'

[ZAUpdateSmartsheetAuthTypeInConnectorConnectionInfo]
UPDATE ConnectorDBInfo c SET AUTHMODE = 'OAuth' WHERE c.SERVICENAME = 'smartsheet' AND c.AUTHMODE IS NULL AND EXISTS (SELECT 1 FROM ConnOAuthInfo a WHERE a.CONNDBINFOID = c.CONNDBINFOID)

[ZAFetchOldConnIdForDBImpWithOutDBID]
SELECT CONNECTIONID, DBID FROM ZRCloudDBDataSource ORDER BY CONNECTIONID

[ZAFetchOldConnIdForLocalFileImpWithOutDBID]
SELECT CONNECTIONID, DBID FROM ZRLocalFileDataSource ORDER BY CONNECTIONID

[ZAFetchOldConnIdForODataImpWithOutDBID]
SELECT CONNECTIONID, DBID FROM ZRODataDataSource ORDER BY CONNECTIONID

[ZAFetchOldConnIdForAnalyticsImpWithOutDBID]
SELECT CAST(NULL AS BIGINT), CAST(NULL AS BIGINT) WHERE false

[ZAFetchOldConnIdForDataLakeImpWithOutDBID]
SELECT CAST(NULL AS BIGINT), CAST(NULL AS BIGINT) WHERE false

[ZAFetchOldConnIdForElasticSearchImpWithOutDBID]
SELECT CAST(NULL AS BIGINT), CAST(NULL AS BIGINT) WHERE false

[ZAM76VMFilterWidthColDataMigration]
UPDATE ZAVMFilters SET WIDTH = NULL WHERE WIDTH <= 0

[ZAFetchObjIdForUrlImpForMigWithOutDBID]
SELECT ip.OBJID, ip.S3CONNECTIONID, ip.PREVFILENAME, ip.FILETYPE, ip.FILELOCATION, ip.ENCRYPTED_URL, ip.IMPORTTYPE, ip.MATCHCOLS, ip.FIRSTROWHEADER, ip.DATEFORMAT, ip.IMP_SEPARATOR, ip.TEXTQUALIFIER, ip.SKIPROWS, ip.COMMENTCHAR, ip.ONIMPERROR, ip.FAILURECOUNT, ip.SHEETNO, ip.GSHEETNAME, ip.CANADDNEWCOLUMN, ip.IMPORTHIDDENROWS, ip.IMPORTHIDDENCOLS, ip.THOUSANDSEPSYMBOL, ip.DECIMALSEPSYMBOL, ip.IMPORTFORMULACOLS, ip.RETAIN_COLNAMES, ip.SCHFAILUREWARNMAILCOUNT, ip.AUTHENTICATIONTYPE, ip.FILESUBTYPE, ip.CONNECTIONID, ip.WORKBOOKID, ip.ONPREMISEDBNAME, ip.ONPREMISEQUERYTYPE, ip.ENCRYPTED_ONPREMISETBNAME, ip.ENCRYPTED_ONPREMISESCHEMA, ip.ENCRYPTED_ONPREMISECUSTOMQUERY, ip.WORKSHEETNAME, ip.MSACCESSDBID, ip.MSACCESSTABLENAME, ip.MSACCESSCUSTOMQUERY, ip.BATCHSIZE, ip.REFERRED_OBJID, ip.ENCRYPTED_DATALOCATION, o.NAME, o.TYPE, o.OWNER_ZUID, o.CREATEDTIME, o.DBID FROM ZDBImportProps ip INNER JOIN ZDBDBObject o ON o.ID = ip.OBJID WHERE ip.FILELOCATION = 'WEB' ORDER BY ip.OBJID

[ZAFetchObjIdForFTPImpWithoutDBID]
SELECT ip.OBJID, ip.S3CONNECTIONID, ip.PREVFILENAME, ip.FILETYPE, ip.FILELOCATION, ip.ENCRYPTED_URL, ip.IMPORTTYPE, ip.MATCHCOLS, ip.FIRSTROWHEADER, ip.DATEFORMAT, ip.IMP_SEPARATOR, ip.TEXTQUALIFIER, ip.SKIPROWS, ip.COMMENTCHAR, ip.ONIMPERROR, ip.FAILURECOUNT, ip.SHEETNO, ip.GSHEETNAME, ip.CANADDNEWCOLUMN, ip.IMPORTHIDDENROWS, ip.IMPORTHIDDENCOLS, ip.THOUSANDSEPSYMBOL, ip.DECIMALSEPSYMBOL, ip.IMPORTFORMULACOLS, ip.RETAIN_COLNAMES, ip.SCHFAILUREWARNMAILCOUNT, ip.AUTHENTICATIONTYPE, ip.FILESUBTYPE, ip.CONNECTIONID, ip.WORKBOOKID, ip.ONPREMISEDBNAME, ip.ONPREMISEQUERYTYPE, ip.ENCRYPTED_ONPREMISETBNAME, ip.ENCRYPTED_ONPREMISESCHEMA, ip.ENCRYPTED_ONPREMISECUSTOMQUERY, ip.WORKSHEETNAME, ip.MSACCESSDBID, ip.MSACCESSTABLENAME, ip.MSACCESSCUSTOMQUERY, ip.BATCHSIZE, ip.REFERRED_OBJID, ip.ENCRYPTED_DATALOCATION, o.NAME, o.TYPE, o.OWNER_ZUID, o.CREATEDTIME, o.DBID FROM ZDBImportProps ip INNER JOIN ZDBDBObject o ON o.ID = ip.OBJID WHERE ip.FILELOCATION = 'FTP' ORDER BY ip.OBJID

[ZAFetchObjIdForPastedDataImpWithOutDBID]
SELECT ip.OBJID, ip.S3CONNECTIONID, ip.PREVFILENAME, ip.FILETYPE, ip.FILELOCATION, ip.ENCRYPTED_URL, ip.IMPORTTYPE, ip.MATCHCOLS, ip.FIRSTROWHEADER, ip.DATEFORMAT, ip.IMP_SEPARATOR, ip.TEXTQUALIFIER, ip.SKIPROWS, ip.COMMENTCHAR, ip.ONIMPERROR, ip.FAILURECOUNT, ip.SHEETNO, ip.GSHEETNAME, ip.CANADDNEWCOLUMN, ip.IMPORTHIDDENROWS, ip.IMPORTHIDDENCOLS, ip.THOUSANDSEPSYMBOL, ip.DECIMALSEPSYMBOL, ip.IMPORTFORMULACOLS, ip.RETAIN_COLNAMES, ip.SCHFAILUREWARNMAILCOUNT, ip.AUTHENTICATIONTYPE, ip.FILESUBTYPE, ip.CONNECTIONID, ip.WORKBOOKID, ip.ONPREMISEDBNAME, ip.ONPREMISEQUERYTYPE, ip.ENCRYPTED_ONPREMISETBNAME, ip.ENCRYPTED_ONPREMISESCHEMA, ip.ENCRYPTED_ONPREMISECUSTOMQUERY, ip.WORKSHEETNAME, ip.MSACCESSDBID, ip.MSACCESSTABLENAME, ip.MSACCESSCUSTOMQUERY, ip.BATCHSIZE, ip.REFERRED_OBJID, ip.ENCRYPTED_DATALOCATION, o.NAME, o.TYPE, o.OWNER_ZUID, o.CREATEDTIME, o.DBID FROM ZDBImportProps ip INNER JOIN ZDBDBObject o ON o.ID = ip.OBJID WHERE ip.FILELOCATION = 'PASTEDATA' ORDER BY ip.OBJID

[ZAFetchObjIdForLocalDriveImpWithOutDBID]
SELECT ip.OBJID, ip.S3CONNECTIONID, ip.PREVFILENAME, ip.FILETYPE, ip.FILELOCATION, ip.ENCRYPTED_URL, ip.IMPORTTYPE, ip.MATCHCOLS, ip.FIRSTROWHEADER, ip.DATEFORMAT, ip.IMP_SEPARATOR, ip.TEXTQUALIFIER, ip.SKIPROWS, ip.COMMENTCHAR, ip.ONIMPERROR, ip.FAILURECOUNT, ip.SHEETNO, ip.GSHEETNAME, ip.CANADDNEWCOLUMN, ip.IMPORTHIDDENROWS, ip.IMPORTHIDDENCOLS, ip.THOUSANDSEPSYMBOL, ip.DECIMALSEPSYMBOL, ip.IMPORTFORMULACOLS, ip.RETAIN_COLNAMES, ip.SCHFAILUREWARNMAILCOUNT, ip.AUTHENTICATIONTYPE, ip.FILESUBTYPE, ip.CONNECTIONID, ip.WORKBOOKID, ip.ONPREMISEDBNAME, ip.ONPREMISEQUERYTYPE, ip.ENCRYPTED_ONPREMISETBNAME, ip.ENCRYPTED_ONPREMISESCHEMA, ip.ENCRYPTED_ONPREMISECUSTOMQUERY, ip.WORKSHEETNAME, ip.MSACCESSDBID, ip.MSACCESSTABLENAME, ip.MSACCESSCUSTOMQUERY, ip.BATCHSIZE, ip.REFERRED_OBJID, ip.ENCRYPTED_DATALOCATION, o.NAME, o.TYPE, o.OWNER_ZUID, o.CREATEDTIME, o.DBID FROM ZDBImportProps ip INNER JOIN ZDBDBObject o ON o.ID = ip.OBJID WHERE ip.FILELOCATION IS NULL AND ip.CONNECTIONID IS NULL AND COALESCE(ip.FILETYPE, '') NOT IN ('GOOGLE_DRIVE', 'GOOGLE_TEAMDRIVE', 'ONEDRIVE', 'DROPBOX', 'BOX', 'SHAREPOINT') ORDER BY ip.OBJID
