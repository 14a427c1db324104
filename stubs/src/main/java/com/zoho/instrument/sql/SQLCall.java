// Stand-in for the maker's instrumentation library.
package com.zoho.instrument.sql;

public class SQLCall
{
}
