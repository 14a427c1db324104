# Named queries that the server's start reaches: [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
# ZDBGetDervColsForTable: a table's formula columns, [0] column name, [1] SQL formula, [2] column id, [3] dynamic (not materialized), [4] formula as written, [5] display name.
# ZDBNoAndPlainST: the number and plain sub types (and the others), [0] id, [1] name, [2] database type, [3] meta data type.
# ZDBAdminPropGetQuery: a settings table's key and value columns (the global settings read ZDBSysProp).
# GetAllColDBNodesList: the column store's nodes, [0] controller id, [1] node id, [2] address, [3] type.

[ZDBGetDervColsForTable]
SELECT cd.COLUMN_NAME, zc.FORMULA, cd.COLUMN_ID, CASE WHEN zc.ISMATERIALIZED = 0 THEN 1 ELSE 0 END, zc.DISP_FORMULA, cd.DISPLAY_NAME FROM ColumnDetails cd JOIN ZDBColumn zc ON zc.ID = cd.COLUMN_ID WHERE cd.TABLE_ID = ${TABLEID} AND zc.FORMULA IS NOT NULL ORDER BY zc.DERVINDEX

[ZDBNoAndPlainST]
SELECT ID, NAME, DATATYPE, METADATATYPE FROM ZDBSubType ORDER BY ID

[ZDBAdminPropGetQuery]
SELECT #{KEY}, #{VALUE} FROM #{TABLE}

[GetAllColDBNodesList]
SELECT m.CONTROLLERID, n.NODE_ID, n.IPADDRESS, n.TYPE FROM ColDBControllerMapping m JOIN ColDBNode n ON n.NODE_ID = m.NODEID ORDER BY m.CONTROLLERID, n.NODE_ID
