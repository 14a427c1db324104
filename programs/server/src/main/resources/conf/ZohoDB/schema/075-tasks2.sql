-- The API request log and its daily summary (ZDBUserAPIFrequencyHandler, the usage pages): times and days are epoch milliseconds,
-- and a summary row is one owner's calls of one API on one day.
ALTER TABLE ZDBUserAPIRequestFrequency ALTER COLUMN REQTIMESTAMP TYPE BIGINT USING CAST(REQTIMESTAMP AS BIGINT);
ALTER TABLE ZDBAPIFrequencySummary ALTER COLUMN REQDATE TYPE BIGINT USING CAST(REQDATE AS BIGINT), ALTER COLUMN API_ID DROP IDENTITY IF EXISTS, DROP CONSTRAINT IF EXISTS zdbapifrequencysummary_pkey, ADD PRIMARY KEY (OWNER_ZUID, API_ID, REQDATE);
