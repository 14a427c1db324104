# Named queries (reportapi4): [Name] starts a query; ${KEY} takes a value as SQL literal, #{KEY} as plain text.
