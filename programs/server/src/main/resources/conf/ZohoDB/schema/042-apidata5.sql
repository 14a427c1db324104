-- The report API's data, table and view jobs (see 030-apiws.sql for the form of the relations below).
-- A view's object info row belongs to the view: a copied workspace's row goes with the copied view.
COMMENT ON COLUMN ZDBDBObjectInfo.OBJID IS 'REFERENCES ZDBDBObject(ID)';
