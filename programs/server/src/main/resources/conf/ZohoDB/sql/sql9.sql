# Named queries (names that callers pass through a variable or a parameter): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
# A workspace's users and admins (ZDBSecurityUtil.addNewUserInGroupOrDBOwners, removeUsersInGroupOrDBOwners): USERINFO's rows are
# id, workspace, address, ZUID (-10: no account) and ZAID (an admin's insertion, ZDBAddAdminUsers, stands in apishare.sql); a removal
# matches the ZUIDS or the EMAILIDS (each list starts with a stand-in) within the ZAID criterion.
# A group's members (ZDBGroupAPI.addNewUserInGroupOrDBOwners, removeUsersInGroupOrDBOwners): rows of group, ZUID, address, ZAID
# ('-1' for the main domain) and the time each was added.
# A user's ZUID, once the account of an address is known (ZDBZIDUtil.updateZUIDForUser): the rows of that address in the workspace
# within the ZAID criterion (a group member of the main domain has ZAID '-1'); the share info is the workspaces' user lists of any workspace.
# A mail schedule's options (ZDBMailScheduleSettings keeps them as ZDBScheduleEmailOpts rows): its copy's ZUID and its export password.
# A view's address (ZDBSecurityUtil, PUBLISHURL): the view whose private link key is PLK; the refined form leaves out deleted views.
# The folders that a user may see (ZRAPIFolderUtil.getAllowedFolderList), as ZDBGetFolderList gives them: those
# with a view that the user owns, or that is shared to the user or one of the user's groups, to the support admins or made by a
# service that skips the share permissions. The view list once the workspace's resources are migrated is the one of before.
# The column store's settings (AdminAction UPDATECOLDBSETTINGS through ColDBAdminUtil.updateConfigurationDetails): a node's sync
# threads, a node's cluster connections, a user's materialization, the query errors' types, a user's active hours and a user's
# automatic materialization of a view or table (TYPEID), excluded or included with its level, kill time and table count; a change
# of a setting that has no row yet adds it.
# A server-monitoring connector's row (ConnectorDBInfo by the name that APMDBInfo or OPMDBInfo.getDBInfoQuery returns): the common
# columns (ConnectorConstants), the last successful fetch time being the one that the connector keeps in its own table, then the
# server's host, port and protocol (RESTAPIConnDBInfo), its API key and build number, and for the APM one the build numbers of before.
[ZDBAddGroupUsers]
INSERT INTO ZDBDBGroupMember (ID, DBID, EMAILID, ZUID, ZAID) VALUES ${USERINFO}

[ZROPDelAdminUsers]
DELETE FROM ZDBDBAdminMembers WHERE DBID = ${DBID} AND (ZUID IN (${ZUIDS}) OR EMAILID IN (${EMAILIDS})) AND #{ZAID_CRITERIA}

[ZROPDelGroupUsers]
DELETE FROM ZDBDBGroupMember WHERE DBID = ${DBID} AND (ZUID IN (${ZUIDS}) OR EMAILID IN (${EMAILIDS})) AND #{ZAID_CRITERIA}

[AddMember]
INSERT INTO ZDBGroupMembers (GROUPID, ZUID, EMAILID, ZAID, ADDEDTIME) VALUES ${USERINFO}

[DeleteGroupMember]
DELETE FROM ZDBGroupMembers WHERE GROUPID = ${GROUPID} AND (ZUID IN (${ZUIDS}) OR EMAILID IN (${EMAILIDS})) AND #{ZAID_CRITERIA}

[ZDBUpdateZUIDForDBAdminMember]
UPDATE ZDBDBAdminMembers SET ZUID = ${ZUID} WHERE DBID = ${DBID} AND LOWER(EMAILID) = LOWER(${EMAILID}) AND #{ZAIDCRITERIA}

[ZDBUpdateZUIDForGroupMembers]
UPDATE ZDBGroupMembers m SET ZUID = ${ZUID} FROM ZDBDBGroup g WHERE g.GROUPID = m.GROUPID AND g.DBID = ${DBID} AND LOWER(m.EMAILID) = LOWER(${EMAILID}) AND EXISTS (SELECT 1 FROM (SELECT NULLIF(m.ZAID, '-1') AS ZAID) z WHERE #{ZAIDCRITERIA})

[ZDBUpdateZUIDForUserList]
UPDATE ZDBUserList SET ZUID = ${ZUID} WHERE DBID = ${DBID} AND LOWER(EMAILID) = LOWER(${EMAILID}) AND #{ZAIDCRITERIA}

[ZDBUpdateZUIDForViewPermission]
UPDATE ZDBViewPermission p SET SHAREDTO = ${ZUID} FROM ZDBDBObject o WHERE o.ID = p.OBJID AND o.DBID = ${DBID} AND NOT COALESCE(p.ISGROUP, false) AND LOWER(p.EMAILID) = LOWER(${EMAILID}) AND EXISTS (SELECT 1 FROM (SELECT p.SHAREDTOZAID AS ZAID) z WHERE #{ZAIDCRITERIA})

[ZDBUpdateZUIDForUserValue]
UPDATE ZRVariableValueEmails e SET ZUID = ${ZUID} FROM ZRVariableValues vv JOIN ZRVariables v ON v.VARID = vv.VARID WHERE vv.VALUEID = e.VALUEID AND v.DBID = ${DBID} AND LOWER(e.EMAIL) = LOWER(${EMAILID})

[ZDBUpdateZUIDForDBShareInfo]
UPDATE ZDBDBGroupMember SET ZUID = ${ZUID} WHERE LOWER(EMAILID) = LOWER(${EMAILID}) AND #{ZAIDCRITERIA}

[GetMailCopyZUID]
SELECT OPTVALUE FROM ZDBScheduleEmailOpts WHERE INSTANCE_ID = ${INSTANCE_ID} AND OPTNAME = 'MAILCOPYZUID'

[GetExpPassword]
SELECT OPTVALUE FROM ZDBScheduleEmailOpts WHERE INSTANCE_ID = ${INSTANCE_ID} AND OPTNAME = 'EXPPASSWORD'

[ZDBDBObjectURLCheck]
SELECT ID FROM ZDBDBObject WHERE ID = ${ID} AND ENCRYPTED_PRIVATELINKKEY = ${PLK}

[ZDBDBObjectURLCheck_refined]
SELECT ID FROM ZDBDBObject WHERE ID = ${ID} AND ENCRYPTED_PRIVATELINKKEY = ${PLK} AND COALESCE(STATUS, 1) = 1 AND NOT COALESCE(SYSTEMDELETED, false)

[ZDBDBFeatured]
INSERT INTO ZDBDataBaseProps (DBID, PROPKEY, PROPVALUE) VALUES (${DBID}, 'zdb.db.featured', CAST(${VALUE} AS TEXT)) ON CONFLICT (DBID, PROPKEY) DO UPDATE SET PROPVALUE = EXCLUDED.PROPVALUE

[AddAndUpdatePluginProps]
WITH u AS (UPDATE #{TABLE} SET #{VALUE} = ${PROPVAL} WHERE DMID = ${DMID} AND #{KEY} = ${PROPNAME} RETURNING 1) INSERT INTO #{TABLE} (DMID, #{KEY}, #{VALUE}) SELECT ${DMID}, ${PROPNAME}, ${PROPVAL} WHERE NOT EXISTS (SELECT 1 FROM u)

[GetZROPUserSessionDetailsForUserBrowserMode]
SELECT m.USERID, m.TICKET, m.SESSIONID, m.ISVALID, d.SESSIONID, CAST(d.CREATEDTIME AS TEXT), d.IP, d.OS, d.OSCSS, d.BROWSER, d.BROWSERCSS, d.PLATFORM, d.PLATFORMCSS FROM ZDBUSERSESSIONMAP m JOIN ZDBSESSIONDETAILS d ON d.SESSIONID = m.SESSIONID WHERE m.USERID = CAST(${USERID} AS TEXT) ORDER BY d.CREATEDTIME DESC

[ZRGetAllowedFolders]
SELECT f.FOLDERID, f.FOLDERNAME, f.DESCRIPTION, f.FOLDERINDEX, COALESCE(f.ISDEFAULT, false), f.PARENTFOLDERID, f.CREATEDBY, f.MODIFIEDBY, f.LASTMODIFIEDTIME FROM ZDBFolder f WHERE f.DBID = ${DBID} AND COALESCE(f.FOLDERSTATUS, 1) <> 0 AND EXISTS (SELECT 1 FROM ZDBFolderView fv INNER JOIN ZDBDBObject dbobj ON dbobj.ID = fv.VIEWID INNER JOIN ZDBDatabase zdbd ON zdbd.ID = dbobj.DBID WHERE fv.FOLDERID = f.FOLDERID AND COALESCE(dbobj.STATUS, 1) = 1 AND dbobj.TYPE IN (${TYPES}) AND (dbobj.OWNER_ZUID = ${ZUID} OR ${OWNER_ZUID} IN (${CURRENT_USER_ZUIDS}) OR (${ISDBSHAREDTOSUPPORT} AND ${ZUID} = ANY (CAST(ARRAY[${ZRSUPPORT_ADMIN_ZUIDS}] AS BIGINT[]))) OR zdbd.CREATEDBYSERVICE = ANY (CAST(ARRAY[${CREATEDBYSERVICES}] AS TEXT[])) OR EXISTS (SELECT 1 FROM ZDBViewPermission zper WHERE zper.OBJID = COALESCE(dbobj.PARENTVIEWID, dbobj.ID) AND NOT COALESCE(zper.ISGROUP, false) AND (zper.SHAREDTO IN (${CURRENT_USER_ZUIDS}) OR LOWER(zper.EMAILID) IN (${EMAILIDS}) OR LOWER(zper.EMAILID) IN (${CURRENT_USER_EMAILIDS})) AND #{ZPER_ZAID_CRI}) OR EXISTS (SELECT 1 FROM ZDBViewPermission zgp INNER JOIN ZDBGroupMembers gm ON gm.GROUPID = zgp.SHAREDTO WHERE zgp.OBJID = COALESCE(dbobj.PARENTVIEWID, dbobj.ID) AND zgp.ISGROUP AND (gm.ZUID IN (${CURRENT_USER_ZUIDS}) OR LOWER(gm.EMAILID) IN (${EMAILIDS})) AND #{GRP_ZAID_CRI}))) ORDER BY f.FOLDERINDEX, f.FOLDERID

[ZRGetAllowedFoldersBeforeDBResourceMigration]
SELECT f.FOLDERID, f.FOLDERNAME, f.DESCRIPTION, f.FOLDERINDEX, COALESCE(f.ISDEFAULT, false), f.PARENTFOLDERID, f.CREATEDBY, f.MODIFIEDBY, f.LASTMODIFIEDTIME FROM ZDBFolder f WHERE f.DBID = ${DBID} AND COALESCE(f.FOLDERSTATUS, 1) <> 0 AND EXISTS (SELECT 1 FROM ZDBFolderView fv INNER JOIN ZDBDBObject dbobj ON dbobj.ID = fv.VIEWID INNER JOIN ZDBDatabase zdbd ON zdbd.ID = dbobj.DBID WHERE fv.FOLDERID = f.FOLDERID AND COALESCE(dbobj.STATUS, 1) = 1 AND dbobj.TYPE IN (${TYPES}) AND (dbobj.OWNER_ZUID = ${ZUID} OR ${OWNER_ZUID} IN (${CURRENT_USER_ZUIDS}) OR (${ISDBSHAREDTOSUPPORT} AND ${ZUID} = ANY (CAST(ARRAY[${ZRSUPPORT_ADMIN_ZUIDS}] AS BIGINT[]))) OR zdbd.CREATEDBYSERVICE = ANY (CAST(ARRAY[${CREATEDBYSERVICES}] AS TEXT[])) OR EXISTS (SELECT 1 FROM ZDBViewPermission zper WHERE zper.OBJID = COALESCE(dbobj.PARENTVIEWID, dbobj.ID) AND NOT COALESCE(zper.ISGROUP, false) AND (zper.SHAREDTO IN (${CURRENT_USER_ZUIDS}) OR LOWER(zper.EMAILID) IN (${EMAILIDS}) OR LOWER(zper.EMAILID) IN (${CURRENT_USER_EMAILIDS})) AND #{ZPER_ZAID_CRI}) OR EXISTS (SELECT 1 FROM ZDBViewPermission zgp INNER JOIN ZDBGroupMembers gm ON gm.GROUPID = zgp.SHAREDTO WHERE zgp.OBJID = COALESCE(dbobj.PARENTVIEWID, dbobj.ID) AND zgp.ISGROUP AND (gm.ZUID IN (${CURRENT_USER_ZUIDS}) OR LOWER(gm.EMAILID) IN (${EMAILIDS})) AND #{GRP_ZAID_CRI}))) ORDER BY f.FOLDERINDEX, f.FOLDERID
[ZDBViewListAll]
SELECT dbobj.ID, dbobj.NAME, dbobj.TYPE, dbobj.PARENTVIEWID, dbobj.TYPE, dbobj.DESCRIPTION, fv.FOLDERID, dbobj.CREATEDTIME, COALESCE(dbobj.PUBLICPERMLEVEL, 0), dbobj.DBID, COALESCE(dbobj.MODIFIEDBY_ZUID, dbobj.OWNER_ZUID, dbobj.OWNER), COALESCE(dbobj.LASTMODIFIEDTIME, dbobj.CREATEDTIME), COALESCE(dbobj.MODIFIEDBY_ZUID, dbobj.OWNER_ZUID, dbobj.OWNER), COALESCE(dbobj.OWNER_ZUID, dbobj.OWNER), acc.SHAREDBY, dbobj.CREATEDTIME, COALESCE(dbobj.LASTMODIFIEDTIME, dbobj.CREATEDTIME), CASE WHEN fav.OBJID IS NULL THEN 0 ELSE 1 END, acc.SHAREDTO, dbobj.DBID, NULL, NULL, acc.SHAREDBY IS NULL FROM ZDBDBObject dbobj INNER JOIN (SELECT o.ID AS OBJID, CAST(NULL AS BIGINT) AS SHAREDBY, CAST(${OWNER_ZUID} AS BIGINT) AS SHAREDTO, 0 AS RANK FROM ZDBDBObject o WHERE o.DBID = ${DBID} AND ${OWNER_ZUID} IN (${CURRENT_USER_ZUIDS}) UNION ALL SELECT zper.OBJID, zper.SHAREDBY, zper.SHAREDTO, 1 FROM ZDBViewPermission zper WHERE (zper.SHAREDTO IN (${CURRENT_USER_ZUIDS}) OR LOWER(zper.EMAILID) IN (${EMAILIDS})) AND NOT COALESCE(zper.ISGROUP, false) AND #{ZPER_ZAID_CRI}) acc ON acc.OBJID = dbobj.ID LEFT JOIN ZDBFolderView fv ON fv.VIEWID = dbobj.ID LEFT JOIN ZRFavouriteViews fav ON fav.OBJID = dbobj.ID AND fav.USER_ZUID = ${ZUID} LEFT JOIN (SELECT DISTINCT ZSOID, ZUID AS USER_ZUID, STATUS FROM ZDBUserList) zul ON zul.ZSOID = (SELECT ZSOID FROM ZDBDatabase WHERE ID = ${DBID}) AND zul.USER_ZUID = ${ZUID} AND zul.STATUS = 1 WHERE dbobj.DBID = ${DBID} AND dbobj.STATUS = 1 AND dbobj.TYPE IN (${TYPES}) #{PUBLIC_ONLY} #{DISPLAYNAME_CRITERIA} #{ZUID_CRITERIA} ORDER BY #{SORTED_COLUMN_NAME} #{SORTED_ORDER}, dbobj.ID, acc.RANK #{LIMIT} #{OFFSET}

[ColDBUpdateSyncThreadConf]
INSERT INTO ColDBSyncThreadConf (NODEID, MAXCORE, MAXRUNNABLE) VALUES (${NODEID}, ${MAXCORE}, ${MAXRUNNABLE}) ON CONFLICT (NODEID) DO UPDATE SET MAXCORE = EXCLUDED.MAXCORE, MAXRUNNABLE = EXCLUDED.MAXRUNNABLE

[ColDBDeleteSyncThreadConf]
DELETE FROM ColDBSyncThreadConf WHERE NODEID = ${NODEID}

[ColDBUpdateClusterConf]
INSERT INTO ColDBClusterConf (NODEID, CLUSTERIP, MAXCONNECTION) VALUES (${NODEID}, ${CLUSTERIP}, ${MAXCONNECTION}) ON CONFLICT (NODEID, CLUSTERIP) DO UPDATE SET MAXCONNECTION = EXCLUDED.MAXCONNECTION

[ColDBDeleteClusterConf]
DELETE FROM ColDBClusterConf WHERE NODEID = ${NODEID} AND CLUSTERIP = ${CLUSTERIP}

[ColDBUpdateMaterializationConf]
INSERT INTO ColDBMaterializationConf (ID, ZUID, LEVEL, KILLTIME) VALUES (${ID}, ${ZUID}, ${LEVEL}, ${KILLTIME}) ON CONFLICT (ID) DO UPDATE SET ZUID = EXCLUDED.ZUID, LEVEL = EXCLUDED.LEVEL, KILLTIME = EXCLUDED.KILLTIME

[ColDBDeleteMaterializationConf]
DELETE FROM ColDBMaterializationConf WHERE ID = ${ID}

[ColDBInsertQTErrorTypes]
INSERT INTO ColDBQTErrorTypes (ERRORTYPE) VALUES (${ERRORTYPE})

[ColDBUpdateQTErrorTypes]
UPDATE ColDBQTErrorTypes SET ERRORTYPE = ${ERRORTYPE} WHERE ERRORID = ${ERRORID}

[ColDBDeleteQTErrorTypes]
DELETE FROM ColDBQTErrorTypes WHERE ERRORID = ${ERRORID}

[ColDBUpdateUserActiveHours]
INSERT INTO ColDBUserActiveHours (ZUID, ACTIVEHOURS) VALUES (${ZUID}, ${ACTIVEHOURS}) ON CONFLICT (ZUID) DO UPDATE SET ACTIVEHOURS = EXCLUDED.ACTIVEHOURS

[ColDBDeleteUserActiveHours]
DELETE FROM ColDBUserActiveHours WHERE ZUID = ${ZUID}

[ColDBUpdateAutoMaterializationExcluded]
INSERT INTO ColDBAutoMaterializationConf (ZUID, ID, TYPEID, EXCLUDED) VALUES (${ZUID}, ${ID}, ${TYPEID}, true) ON CONFLICT (ZUID, ID, TYPEID) DO UPDATE SET EXCLUDED = true

[ColDBUpdateAutoMaterializationIncluded]
INSERT INTO ColDBAutoMaterializationConf (ZUID, ID, TYPEID, EXCLUDED, LEVEL, KILLTIME, MAXTABLECOUNT) VALUES (${ZUID}, ${ID}, ${TYPEID}, false, ${LEVEL}, ${KILLTIME}, ${MAXTABLECOUNT}) ON CONFLICT (ZUID, ID, TYPEID) DO UPDATE SET EXCLUDED = false, LEVEL = EXCLUDED.LEVEL, KILLTIME = EXCLUDED.KILLTIME, MAXTABLECOUNT = EXCLUDED.MAXTABLECOUNT

[ColDBDeleteAutoMaterializationConf]
DELETE FROM ColDBAutoMaterializationConf WHERE ZUID = ${ZUID} AND ID = ${ID} AND TYPEID = ${TYPEID}

[GetAPMConnectionDetails]
SELECT c.CONNDBINFOID, c.DBID, c.STATUS, c.TIMEZONE, c.SCHTIME, c.FAILURECOUNT, c.LASTFETCHTIME, c.CLEANUPMONTHS, c.CONNECTORNAME, c.DELETESTATUS, a.LASTSUCCESSFULTIME, c.ZUID, c.SYNCNOWCOUNT, c.SERVICENAME, a.HOST, a.PORT, a.PROTOCOL, a.APIKEY, a.BUILDNUMBER, a.PREAPMBUILDNUMBER, a.PREAPLUSBUILDNUMBER FROM ConnectorDBInfo c INNER JOIN APMDBInfo a ON a.CONNDBINFOID = c.CONNDBINFOID WHERE c.CONNDBINFOID = ${CONNDBINFOID}

[GetOPMConnectionDetails]
SELECT c.CONNDBINFOID, c.DBID, c.STATUS, c.TIMEZONE, c.SCHTIME, c.FAILURECOUNT, c.LASTFETCHTIME, c.CLEANUPMONTHS, c.CONNECTORNAME, c.DELETESTATUS, o.LASTSUCCESSFULTIME, c.ZUID, c.SYNCNOWCOUNT, c.SERVICENAME, o.HOST, o.PORT, o.PROTOCOL, o.APIKEY, o.BUILDNUMBER FROM ConnectorDBInfo c INNER JOIN OPMDBInfo o ON o.CONNDBINFOID = c.CONNDBINFOID WHERE c.CONNDBINFOID = ${CONNDBINFOID}
