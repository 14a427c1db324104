# Named queries of the report API servlets (com.adventnet.zoho.db.api): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
# Everything after a [Name] line up to the next one is the query, so the notes stand here:
# - ZDBSearchAPIViewListForDB(ByType), the view search (ZDBReportSearchAPIUtil.getViewList): the views of the user's own workspace whose names hold every keyword;
#   rows: view name, view id, type, workspace id, created time, owner, modified time, modifier.

[ZDBSearchAPIViewListForDB]
SELECT zdbobj.DISPLAYNAME, zdbobj.ID, zdbobj.TYPE, zdbobj.DBID, zdbobj.CREATEDTIME, zdbobj.OWNER_ZUID, zdbobj.LASTMODIFIEDTIME, zdbobj.MODIFIEDBY_ZUID FROM (SELECT ID, TYPE, DBID, CREATEDTIME, OWNER_ZUID, LASTMODIFIEDTIME, MODIFIEDBY_ZUID, COALESCE(DISPLAYNAME, NAME) AS DISPLAYNAME FROM ZDBDBObject) zdbobj INNER JOIN ZDBDatabase zdbd ON zdbd.ID = zdbobj.DBID WHERE zdbobj.DBID = ${DBID} AND zdbd.OWNER_ZUID = ${USER_ZUID} AND #{CREATEDBY_SERVICES} AND #{DISPLAYNAME_CRITERIA} AND #{ZUID_CRITERIA} ORDER BY #{ORDER_BY} LIMIT ${LIMIT} OFFSET ${OFFSET}

[ZDBSearchAPIViewListForDBByType]
SELECT zdbobj.DISPLAYNAME, zdbobj.ID, zdbobj.TYPE, zdbobj.DBID, zdbobj.CREATEDTIME, zdbobj.OWNER_ZUID, zdbobj.LASTMODIFIEDTIME, zdbobj.MODIFIEDBY_ZUID FROM (SELECT ID, TYPE, DBID, CREATEDTIME, OWNER_ZUID, LASTMODIFIEDTIME, MODIFIEDBY_ZUID, COALESCE(DISPLAYNAME, NAME) AS DISPLAYNAME FROM ZDBDBObject) zdbobj INNER JOIN ZDBDatabase zdbd ON zdbd.ID = zdbobj.DBID WHERE zdbobj.DBID = ${DBID} AND zdbd.OWNER_ZUID = ${USER_ZUID} AND zdbobj.TYPE = ${TYPE} AND #{CREATEDBY_SERVICES} AND #{DISPLAYNAME_CRITERIA} AND #{ZUID_CRITERIA} ORDER BY #{ORDER_BY} LIMIT ${LIMIT} OFFSET ${OFFSET}
