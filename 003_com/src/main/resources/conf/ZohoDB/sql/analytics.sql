# Named queries of the analytics, column store, formula, pregeneration and cache code: [Name] starts a query; ${KEY} takes a value as SQL literal.

[ZAGetSysFormulaId]
SELECT s.FORMULA_ID FROM ZDBSysFormulaColumn s WHERE s.COLUMN_ID = ${COLID} AND s.FORMULA_TYPE = ${TYPE} ORDER BY s.FORMULA_ID
