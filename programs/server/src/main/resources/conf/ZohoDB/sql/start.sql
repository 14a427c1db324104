# Named queries that the server's start reaches: [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
# ZDBGetDervColsForTable: a table's formula columns, [0] column name, [1] SQL formula, [2] column id, [3] dynamic (not materialized), [4] formula as written, [5] display name.
# ZDBNoAndPlainST: the number and plain sub types (and the others), [0] id, [1] name, [2] database type, [3] meta data type.
# ZDBAdminPropGetQuery: a settings table's key and value columns (the global settings read ZDBSysProp).
# GetAllColDBNodesList: the column store's nodes, [0] controller id, [1] node id, [2] address, [3] type.
# COLDBAddNode: adds a node of the column store (its id, address and engine) unless the id is taken.
# ZDBFetchAllDBObjectTree: the objects of the given types with their table, view, query table, report and chart rows, each table's columns in full (COLNAMES), as the metadata copy map reads them.
# ZDBFetchColumnInfo: the columns of the given tables with their key and index definitions, each table's columns in full (COLNAMES).
# GetAllActiveColDBConfiguredWorkspaces: the workspaces in the column store (status 1), [0] workspace id, [1] its owner.
# TruncateContentCache: empties the database server's content cache (when the cache mode is reset at start).
# GetCustomDomains: the custom domains, [0] id, [1] name, [2] type, [3] created time, [4] admin, [5] enabled, [6] API key, [7] modified time, [8] ZAID, [9] portal key, [10]-[12] trial start, end and status.
# GetPluginDomains: the plugin domains, [0] id, [1] name, [2] type, [3] created time, [4] admin, [5] enabled, [6] instance, [7] modified time, [8] ZAID, [9] portal key.
# GetAccountsModule: the accounts module's id where it is a module of this build (none: accounts is a build of its own).
# GetZROPUserSessionDetails: every user's sessions, oldest first, in the columns of GetZROPUserSessionDetailsForUser, then [13] the auth token.

[ZDBGetDervColsForTable]
SELECT cd.COLUMN_NAME, zc.FORMULA, cd.COLUMN_ID, CASE WHEN zc.ISMATERIALIZED = 0 THEN 1 ELSE 0 END, zc.DISP_FORMULA, cd.DISPLAY_NAME FROM ColumnDetails cd JOIN ZDBColumn zc ON zc.ID = cd.COLUMN_ID WHERE cd.TABLE_ID = ${TABLEID} AND zc.FORMULA IS NOT NULL ORDER BY zc.DERVINDEX

[ZDBNoAndPlainST]
SELECT ID, NAME, DATATYPE, METADATATYPE FROM ZDBSubType ORDER BY ID

[ZDBAdminPropGetQuery]
SELECT #{KEY}, #{VALUE} FROM #{TABLE}

[GetAllColDBNodesList]
SELECT m.CONTROLLERID, n.NODE_ID, n.IPADDRESS, n.TYPE FROM ColDBControllerMapping m JOIN ColDBNode n ON n.NODE_ID = m.NODEID ORDER BY m.CONTROLLERID, n.NODE_ID

[COLDBAddNode]
INSERT INTO ColDBNode (NODE_ID, IPADDRESS, TYPE) VALUES (${NODEID}, ${IPADDRESS}, ${TYPE}) ON CONFLICT (NODE_ID) DO NOTHING

[ZDBFetchAllDBObjectTree]
SELECT #{COLNAMES} FROM ZDBDBObject dbobj LEFT JOIN ZDBTable zdt ON zdt.OBJID = dbobj.ID LEFT JOIN TableDetails td ON td.TABLE_ID = zdt.ID LEFT JOIN ZDBView zdv ON zdv.OBJID = dbobj.ID LEFT JOIN ZDBQueryTable zqr ON zqr.ID = dbobj.ID LEFT JOIN ZDBReportView rep ON rep.OBJID = dbobj.ID LEFT JOIN ZAAnalysisView analysis ON analysis.VIEWID = dbobj.ID WHERE dbobj.TYPE IN (${TYPE_TABLE}, ${TYPE_REPORT}, ${TYPE_SUMMARY}, ${TYPE_PIVOT}, ${TYPE_ANALYSISVIEW}, ${TYPE_QTABLE}, ${TYPE_DASHBOARD}, ${TYPE_WIDGET}) AND #{CRITERIA}#{STATUS_CRITERIA}

[ZDBFetchColumnInfo]
SELECT #{COLNAMES} FROM ColumnDetails cd JOIN ZDBColumn zdc ON zdc.ID = cd.COLUMN_ID LEFT JOIN FKColumnDefinition fkColDef ON fkColDef.FK_LOCAL_COL_ID = cd.COLUMN_ID LEFT JOIN FKDefinition fkDef ON fkDef.FK_CONSTRAINT_ID = fkColDef.FK_CONSTRAINT_ID LEFT JOIN IndexDefinition idx ON idx.COLUMN_ID = cd.COLUMN_ID LEFT JOIN PKDefinition pkDef ON pkDef.PK_ID = idx.CONSTRAINT_ID LEFT JOIN ConstraintDefinition cons ON cons.CONSTRAINT_ID = COALESCE(fkColDef.FK_CONSTRAINT_ID, idx.CONSTRAINT_ID) WHERE cd.TABLE_ID IN (#{TABLEIDS})

[GetAllActiveColDBConfiguredWorkspaces]
SELECT w.DBID, d.OWNER_ZUID FROM ColDBConfiguredWorkspaces w LEFT JOIN ZDBDatabase d ON d.ID = w.DBID WHERE w.STATUS_FLAG = 1

[TruncateContentCache]
TRUNCATE TABLE DBServerContentCache

[GetCustomDomains]
SELECT cd.ID, cd.DOMAINNAME, cd.DOMAINTYPE, cd.CREATEDTIME, cd.CREATEDBY, cd.STATUS, cd.APIKEY, cd.MODIFIEDTIME, cd.ZAID, cd.SECRETKEY, t.TRIAL_START_DATE, t.TRIAL_END_DATE, t.STATUS FROM ZRCustomDomain cd LEFT JOIN ZRWLTrialDetails t ON t.DMID = cd.ID ORDER BY cd.ID

[GetPluginDomains]
SELECT ID, DOMAINNAME, DOMAINTYPE, CREATEDTIME, CREATEDBY, STATUS, INSTANCE, MODIFIEDTIME, ZAID, SECRETKEY FROM ZRPluginDomain ORDER BY ID

[GetAccountsModule]
SELECT APPL_ID FROM SB_Applications WHERE APPL_NAME = 'Accounts'

[GetZROPUserSessionDetails]
SELECT m.USERID, m.TICKET, m.SESSIONID, m.ISVALID, d.SESSIONID, CAST(d.CREATEDTIME AS TEXT), d.IP, d.OS, d.OSCSS, d.BROWSER, d.BROWSERCSS, d.PLATFORM, d.PLATFORMCSS, d.AUTHTOKEN FROM ZDBUSERSESSIONMAP m JOIN ZDBSESSIONDETAILS d ON d.SESSIONID = m.SESSIONID ORDER BY d.CREATEDTIME
