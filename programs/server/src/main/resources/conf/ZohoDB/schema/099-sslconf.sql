-- The certificate imports' history: the importer is recorded and shown by its email address.
ALTER TABLE ImportSSL_History ALTER COLUMN IMPORT_BY TYPE TEXT;
