-- The screens' tables and columns (see 010-tables.sql for the style).

-- A custom domain starts inactive (the domain form sets no status); the domain fetch reads the status as a boolean.
ALTER TABLE ZRCustomDomain ALTER COLUMN STATUS SET DEFAULT false;
