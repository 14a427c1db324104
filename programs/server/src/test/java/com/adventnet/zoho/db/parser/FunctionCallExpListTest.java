package com.adventnet.zoho.db.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;

public class FunctionCallExpListTest {

    /** A formula counting distinct pairs of two columns keeps one DISTINCT over both columns. */
    @Test
    public void distinctOverTwoColumnsIsWrittenOnce() throws Exception {
        assertEquals("[count, (, DISTINCT, (, \"Region\", ,, \"Amount\", ), )]", ZDBFormulaParserUtil.getParsedExprInString("count(distinct \"Region\", \"Amount\")").toString());
    }
}
