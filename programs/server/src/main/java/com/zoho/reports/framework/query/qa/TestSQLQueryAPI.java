package com.zoho.reports.framework.query.qa;

import java.util.logging.Logger;

/** The log of the test query runs (through DummyAdapter). */
public class TestSQLQueryAPI
{
	public static final Logger LOGGER = Logger.getLogger(TestSQLQueryAPI.class.getName());
}
