# Named queries (reportapi3): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.

[ZDBDelAdminUsers]
DELETE FROM ZDBDBAdminMembers WHERE DBID = ${DBID} AND (ZUID IN (${ZUIDS}) OR EMAILID IN (${EMAILIDS})) AND #{ZAID_CRITERIA}
