-- The application and operations monitoring connectors (APMConnector, OPMConnector).
-- A new application monitoring connector has recorded no earlier builds: 0, which its upgrade check reads as none.
ALTER TABLE APMDBInfo ALTER COLUMN PREAPMBUILDNUMBER SET DEFAULT 0, ALTER COLUMN PREAPLUSBUILDNUMBER SET DEFAULT 0;
