# The report API's sharing: a workspace's further owners, each row (ID, DBID, EMAILID, ZUID, ZAID, ADDEDTIME) as ZDBSecurityUtil makes it.
[ZDBAddAdminUsers]
INSERT INTO ZDBDBAdminMembers (ID, DBID, EMAILID, ZUID, ZAID, ADDEDTIME) VALUES ${USERINFO}
