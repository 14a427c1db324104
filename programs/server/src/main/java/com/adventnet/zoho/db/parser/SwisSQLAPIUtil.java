package com.adventnet.zoho.db.parser;

import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SwisSQLAPIUtil {
    /** The query parsed: [0] its statement, [1] the names of the tables it reads (as written), sub-queries included. */
    public static Object[] getParsedQueryDets(String sql) throws Exception {
        String query = sql.trim();
        if (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1);
        }
        SwisSQLStatement stmt = new ZohoDBConversion().queryParseTimeOutCheck(query);
        Set<String> tables = new LinkedHashSet<String>();
        if (stmt instanceof SelectQueryStatement) {
            addTables((SelectQueryStatement) stmt, tables);
        }
        return new Object[] {stmt, tables};
    }

    private static void addTables(SelectQueryStatement select, Set<String> tables) {
        if (select.getFromClause() != null) {
            addTables(select.getFromClause(), tables);
        }
        addTables(select.getWhereExpression(), tables);
        if (select.getSetOperatorClause() != null && select.getSetOperatorClause().getSelectQueryStatement() != null) {
            addTables(select.getSetOperatorClause().getSelectQueryStatement(), tables);
        }
    }

    private static void addTables(FromClause from, Set<String> tables) {
        for (Object item : from.getFromItemList()) {
            if (!(item instanceof FromTable)) {
                continue;
            }
            Object name = ((FromTable) item).getTableName();
            if (name instanceof SelectQueryStatement) {
                addTables((SelectQueryStatement) name, tables);
            } else if (name instanceof FromClause) {
                addTables((FromClause) name, tables);
            } else if (name != null) {
                tables.add(name.toString());
            }
        }
    }

    private static void addTables(WhereExpression where, Set<String> tables) {
        if (where == null || where.getWhereItems() == null) {
            return;
        }
        for (Object item : (List) where.getWhereItems()) {
            if (item instanceof WhereExpression) {
                addTables((WhereExpression) item, tables);
            } else if (item instanceof WhereItem && ((WhereItem) item).getRightWhereSubQuery() != null) {
                addTables(((WhereItem) item).getRightWhereSubQuery(), tables);
            }
        }
    }
}
