package com.adventnet.zoho.db.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A summary row's conditional format with a range rule. */
public class ZDBReportGridTest
{
	@Test
	public void rangeRulesMatchInsideOrOutsideTheRange() throws Exception
	{
		assertTrue(ZDBReportGrid.checkConditionToFormat("BETWEEN", "15", "10,20"));
		assertFalse(ZDBReportGrid.checkConditionToFormat("BETWEEN", "25", "10,20"));
		assertTrue(ZDBReportGrid.checkConditionToFormat("NOT_BETWEEN", "5", "10,20"));
		assertFalse(ZDBReportGrid.checkConditionToFormat("NOT_BETWEEN", "15", "10,20"));
	}
}
