-- Import from mail attachments: the table's header and new-column flags and its on-error choice are read by the import
-- (ZDBImportSchedule.importFromEmailAttachment) in the types of the table's import settings (ZDBImportProps).
ALTER TABLE ZDBImportMailAttachConf ALTER COLUMN FIRSTROWHEADER TYPE BOOLEAN USING FIRSTROWHEADER::BOOLEAN;
ALTER TABLE ZDBImportMailAttachConf ALTER COLUMN CANADDNEWCOLUMN TYPE BOOLEAN USING CANADDNEWCOLUMN::BOOLEAN;
ALTER TABLE ZDBImportMailAttachConf ALTER COLUMN ONIMPERROR TYPE INTEGER USING ONIMPERROR::INTEGER;
