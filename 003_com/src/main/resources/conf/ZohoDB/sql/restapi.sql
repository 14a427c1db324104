# Named queries of the REST API's jobs (workspaces, views, share): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.

[ZDBGetOrgAdminMembers]
SELECT ZUID FROM ZDBOrgAdmin WHERE ZSOID = ${ZSOID}

[ZDBGetAdminOrgsOfUser]
SELECT ZSOID FROM ZDBOrgAdmin WHERE ZUID = ${ZUID}

# The org's active workspaces by name: NAME, default flag (0; the caller marks the default one), DESCRIPTION, ID, CREATEDTIME, ZSOID, OWNER_ZUID
[ZDBSortedDBList]
SELECT zdbd.NAME, CAST(0 AS BIGINT), zdbd.DESCRIPTION, zdbd.ID, zdbd.CREATEDTIME, zdbd.ZSOID, zdbd.OWNER_ZUID FROM ZDBDatabase zdbd WHERE zdbd.ZSOID = ${ZSOID} AND zdbd.STATUS = 1 AND #{CREATEDBY_SERVICES} AND #{DOMAINCRITERIA} ORDER BY LOWER(zdbd.NAME), zdbd.ID

[ZDBGetUserPropValue]
SELECT PROPVALUE FROM ZDBUserProps WHERE USER_ZUID = ${USER} AND PROPNAME = ${PROPNAME}

[ZDBUpdateUserProps]
INSERT INTO ZDBUserProps (USER_ZUID, PROPNAME, PROPVALUE) VALUES (${USER_ZUID}, ${PROPNAME}, ${PROPVALUE}) ON CONFLICT (USER_ZUID, PROPNAME) DO UPDATE SET PROPVALUE = EXCLUDED.PROPVALUE
