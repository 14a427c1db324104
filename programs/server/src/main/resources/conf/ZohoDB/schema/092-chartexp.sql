-- A column instance's summary flags (whether a pivot shows the sub totals of its level and of its value), which the pivot sheet
-- and the analysis parser read and write as booleans.
ALTER TABLE ZAViewColInst ALTER COLUMN SHOWSUMMARY TYPE BOOLEAN USING CAST(SHOWSUMMARY AS BOOLEAN), ALTER COLUMN SHOWROWSUMMARY TYPE BOOLEAN USING CAST(SHOWROWSUMMARY AS BOOLEAN);
