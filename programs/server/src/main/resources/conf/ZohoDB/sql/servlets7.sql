# Named queries (servlets7): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
[ZRDKIMRecordsToRefresh]
SELECT ID, DOMAIN_NAME FROM ZRDKIMRecordConfig ORDER BY ID
