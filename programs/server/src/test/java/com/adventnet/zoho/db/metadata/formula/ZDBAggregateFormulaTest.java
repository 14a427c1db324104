package com.adventnet.zoho.db.metadata.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The aggregate formula's rewriting of its variable placeholders. */
public class ZDBAggregateFormulaTest
{
	/** A variable whose name holds brackets and a percent sign is replaced as it is written, like a plain name. */
	@Test(timeout = 10000)
	public void variableNameWithBracketsIsReplaced()
	{
		assertEquals("sum(Sales)*\"VAR_Rate (%)\"+\"VAR_rate\"", ZDBAggregateFormula.parseAndReplaceVariables("sum(Sales)*${Rate (%)}+${rate}"));
	}
}
