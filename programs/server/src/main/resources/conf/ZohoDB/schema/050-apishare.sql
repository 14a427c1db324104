-- The connector add-ons that a move to a paid plan puts into the cart, one of each (ZDBPricingConstants.PAIDPLAN_CONNECTOR_ADDONS):
-- the connector add-ons (add-on id 4), each add-on plan's id its connector's; they add no limits and cost nothing beside the plan.
INSERT INTO ZDBAddOn (ADDONID, ADDONPLANID, ADDON_DISPLAY_NAME, NO_OF_DB, NO_OF_ROWS, NO_OF_USERS, NO_OF_QT, SCHEDULED_IMPORT, MULTIPLEDBOWNER, REBRANDING, BACKUP, COST, API_UNITS, NO_OF_MAIL_SCH, NO_OF_REPORTS, NO_OF_ALERT_SCH, NO_OF_SNAPSHOT_SCH)
    SELECT 4, a.id, a.name, 0, 0, 0, 0, 0, false, false, false, 0, 0, 0, 0, 0, 0 FROM (VALUES (3303, 'Projects connector'), (3304, 'Bug tracker connector'),
    (3316, 'Help desk connector'), (3322, 'Recruit connector'), (3324, 'Accounting connector'), (3325, 'Books connector'), (3327, 'Online accounting connector')) AS a(id, name)
    WHERE NOT EXISTS (SELECT 1 FROM ZDBAddOn WHERE ADDONPLANID = a.id);
-- A workspace's further owners take their ids from a sequence of the id column (ZDBSecurityUtil asks the column's sequence for "ZDBDBAdminMembers.ID").
CREATE SEQUENCE IF NOT EXISTS zdbdbadminmembers_id_seq OWNED BY ZDBDBAdminMembers.ID;
ALTER TABLE ZDBDBAdminMembers ALTER COLUMN ID SET DEFAULT nextval('zdbdbadminmembers_id_seq');
-- When a further owner was added (ZDBSecurityUtil's sixth value of an owner's row).
ALTER TABLE ZDBDBAdminMembers ADD COLUMN IF NOT EXISTS ADDEDTIME BIGINT;
-- The Books connector's newest data file of each module (ZRZBooksUtil.updateZBooksModConnInfo, on the service's INITIALBOOKSNOTIFY).
CREATE TABLE IF NOT EXISTS ZRZBooksModConnInfo (
    CONNMODINFOID BIGINT,
    FILEID BIGINT,
    PRIMARY KEY (CONNMODINFOID)
);
