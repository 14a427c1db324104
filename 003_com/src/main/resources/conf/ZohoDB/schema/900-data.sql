-- The rows a new installation starts with; each is added only where it is missing.
-- The server's module (ZohoUserDB) in the application framework's module table.
INSERT INTO SB_Applications (APPL_ID, APPL_NAME) SELECT 1, 'ZohoUserDB' WHERE NOT EXISTS (SELECT 1 FROM SB_Applications WHERE APPL_NAME = 'ZohoUserDB');
-- The column sub types (the user's data types, as ZDBUserDefinedTypeAPI numbers them).
INSERT INTO ZDBSubType (ID, NAME, DATATYPE, METADATATYPE) VALUES
    (1, 'PLAIN', 'VARCHAR', 1), (2, 'MULTI_LINE', 'TEXT', 1), (3, 'EMAIL', 'VARCHAR', 1), (4, 'URL', 'VARCHAR', 1),
    (5, 'NUMBER', 'BIGINT', 2), (6, 'POSITIVE_NUMBER', 'BIGINT', 2), (7, 'DECIMAL_NUMBER', 'DOUBLE', 2), (8, 'CURRENCY', 'DOUBLE', 2),
    (9, 'PERCENT', 'DOUBLE', 2), (10, 'DATE', 'BIGINT', 1), (11, 'BOOLEAN', 'BOOLEAN', 1), (12, 'AUTO_NUMBER', 'BIGINT', 2),
    (13, 'GEO', 'VARCHAR', 1), (14, 'GEO_NUM', 'DOUBLE', 2), (15, 'DATE_AS_DATE', 'TIMESTAMP', 1), (16, 'LOOKUP', 'BIGINT', 1),
    (17, 'REFERENCE', 'BIGINT', 1), (18, 'FOREIGN_KEY', 'BIGINT', 1), (19, 'FORMULA', 'VARCHAR', 1), (20, 'NAVIGATION', 'VARCHAR', 1)
ON CONFLICT (ID) DO NOTHING;
-- The advanced settings of a new installation (the settings pages read them; saving one replaces its row).
INSERT INTO ZROPADVANCEDSETTINGS (KEY, VAL) SELECT s.KEY, s.VAL FROM (VALUES ('zrop.send.mails.from.common', 'false'), ('zrop.me.track.enabled', 'false'), ('zrop.chat.enabled', 'false'),
    ('zrop.notifications.enabled', 'true'), ('zrop.snapshots.enabled', 'true'), ('zrop.loginbanner.enabled', 'true'), ('zrop.tfa.enabled', 'false'), ('zrop.notify.admin.if.primary.mail.fails', 'true')) AS s (KEY, VAL)
    WHERE NOT EXISTS (SELECT 1 FROM ZROPADVANCEDSETTINGS a WHERE a.KEY = s.KEY);
